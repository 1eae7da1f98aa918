/*
 * Runs the two main programs of the test package. ArquivoAssinaturaTest runs in a separate JVM,
 * and its output must end with a Base64 SHA1withRSA signature of "Teste" that verifies with the
 * generated certificate. TestJTextArea runs in this JVM; its window is inspected and then
 * disposed.
 */
package br.jus.cnj.projudi.test;

import static br.jus.cnj.projudi.Janelas.achar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.jus.cnj.projudi.Certificados;
import br.jus.cnj.projudi.Janelas;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Signature;
import java.util.Base64;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Os dois main de br.jus.cnj.projudi.test, rodados como o desenvolvedor os roda.
 */
public class ProgramasDeTesteTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void arquivoAssinaturaTestAssinaTesteComOPkcs12DoCaminhoFixo() throws Exception {
		Certificados usuario = new Certificados("Usuario", null);
		// fora do Windows o caminho fixo é um nome de arquivo relativo à pasta de trabalho
		usuario.pkcs12(new File(pasta.getRoot(), "C:\\Documents and Settings\\usuario-exemplo\\Meus documentos\\certificado_advogado\\id.p12"),
				"SENHA_CERTIFICADO", null);
		// Under Maven Surefire the real test classpath is in surefire.test.class.path, because
		// java.class.path may point only to the booter jar. Otherwise the JVM's own classpath is
		// used.
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child's working directory is the temporary folder, so the relative file name written
		// above resolves to the PKCS#12 just created. stderr is merged into stdout so that a
		// single read drains both.
		Process processo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
				ArquivoAssinaturaTest.class.getName()).directory(pasta.getRoot()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe buffer.
		String saida = new String(lerTudo(processo), "UTF-8");
		assertEquals(saida, 0, processo.waitFor());
		// Takes everything after the first "signature = " up to the end, trimmed. If the label is
		// missing, indexOf gives -1 and substring starts at 11, so decoding or verification fails.
		String linha = saida.substring(saida.indexOf("signature = ") + "signature = ".length()).trim();
		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(usuario.certificado);
		verificador.update("Teste".getBytes());
		assertTrue(saida, verificador.verify(Base64.getDecoder().decode(linha)));
	}

	private static byte[] lerTudo(Process processo) throws Exception {
		ByteArrayOutputStream lido = new ByteArrayOutputStream();
		byte[] bloco = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = processo.getInputStream().read(bloco)) > 0;) {
			lido.write(bloco, 0, n);
		}
		return lido.toByteArray();
	}

	@Test
	public void testJTextAreaMostraSuaJanela() throws Exception {
		TestJTextArea.main(new String[0]);
		// The window appears asynchronously, so the check is polled until a showing TestJTextArea
		// exists. A failing assertion inside the callable ends the test at once.
		Janelas.esperar(() -> {
			for (Window janela : Window.getWindows()) {
				if (janela instanceof TestJTextArea && janela.isShowing()) {
					JTextArea area = achar(janela, JTextArea.class, null);
					assertEquals("Text\nText\nText\n", area.getText());
					assertTrue(!area.isEditable());
					janela.dispose();
					return true;
				}
			}
			return false;
		});
	}
}
