/*
 * Tests two FileUtil helpers. prepararListaLinks reads URLs from ApplicationContext that a local
 * HTTP server answers. It must clear the temporary folder, save each download under the last
 * segment of its path, and list the absolute paths in the ComponentesAssinador file list.
 * compactar must return a zip with one entry that holds the original bytes.
 */
package br.jus.cnj.projudi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import br.jus.cnj.projudi.Janelas;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ListModel;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileUtilTest {

	@Test
	public void baixaOsLinksParaAPastaTemporariaEFazDelesALista() throws Exception {
		// Resets the ApplicationContext and ComponentesAssinador singletons, so the URL list and
		// the file list start empty.
		Janelas.iniciar();
		// A leftover file in the temporary folder. The final assertFalse shows that preparing the
		// list removes old files.
		File sobra = new File(FileUtil.DIRETORIO_ETCESP_TEMP, "antigo.pdf");
		sobra.getParentFile().mkdirs();
		sobra.createNewFile();
		// Port 0 lets the system pick a free port, read back below through getAddress; a backlog
		// of 0 means the system default.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", (HttpExchange troca) -> {
			byte[] corpo = ("conteudo de " + troca.getRequestURI().getPath()).getBytes("UTF-8");
			// um com tamanho declarado, outro sem (chunked)
			troca.sendResponseHeaders(200, troca.getRequestURI().getPath().startsWith("/a") ? corpo.length : 0);
			OutputStream saida = troca.getResponseBody();
			saida.write(corpo);
			saida.close();
		});
		servidor.start();
		try {
			String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
			ApplicationContext.getInstance().setListaIdUrl(Arrays.asList(base + "/a/doc1.pdf", base + "/b/c/doc2.pdf"));
			FileUtil.prepararListaLinks();
		} finally {
			servidor.stop(0);
		}
		ListModel lista = ComponentesAssinador.getInstance().getListaArquivoAssinar().getModel();
		File doc1 = new File(FileUtil.DIRETORIO_ETCESP_TEMP, "doc1.pdf");
		File doc2 = new File(FileUtil.DIRETORIO_ETCESP_TEMP, "doc2.pdf");
		// doc2 is saved directly in the temporary folder; the /b/c directories of its URL are not
		// recreated there.
		assertEquals(Arrays.asList(doc1.getAbsolutePath(), doc2.getAbsolutePath()), Arrays.asList(lista.getElementAt(0), lista.getElementAt(1)));
		assertEquals(2, lista.getSize());
		assertEquals("conteudo de /a/doc1.pdf", new String(Files.readAllBytes(doc1.toPath()), "UTF-8"));
		assertEquals("conteudo de /b/c/doc2.pdf", new String(Files.readAllBytes(doc2.toPath()), "UTF-8"));
		assertFalse(sobra.exists());
	}

	@Test
	public void compactaOsBytesNumaEntrada() throws Exception {
		// 5000 identical bytes, more than the 1024-byte read block, so the read loop runs several
		// times.
		byte[] dados = new byte[5000];
		Arrays.fill(dados, (byte) 7);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FileUtil.compactar(dados, "peticao.pdf")));
		ZipEntry entrada = zip.getNextEntry();
		// The entry name is the given name with .zip appended, so peticao.pdf gives
		// peticao.pdf.zip.
		assertEquals("peticao.pdf.zip", entrada.getName());
		ByteArrayOutputStream lido = new ByteArrayOutputStream();
		byte[] bloco = new byte[1024];
		for (int n; (n = zip.read(bloco)) > 0;) {
			lido.write(bloco, 0, n);
		}
		assertArrayEquals(dados, lido.toByteArray());
		// Exactly one entry: after it the stream has none left.
		assertNull(zip.getNextEntry());
	}
}
