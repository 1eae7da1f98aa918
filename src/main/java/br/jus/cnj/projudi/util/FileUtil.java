package br.jus.cnj.projudi.util;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);
	
	/**
	 * Fixed when the class loads. Each download run deletes and recreates it.
	 */
	public static final String DIRETORIO_ETCESP_TEMP = System.getProperty("user.home")+System.getProperty("file.separator")+".etcespTemp";
	
	/**
	 * Método para apagar todos os arquivos em um determinado diretório e o próprio diretório
	 * @param diretorio
	 */
	public static void apagarDiretorio (File diretorio) {
		File[] arquivos = diretorio.listFiles();
		if(arquivos != null){
			for (int i=0; i < arquivos.length; i++) {
				if (arquivos[i].exists()) {
					arquivos[i].delete();
				}
			}
			if (diretorio.exists()){
				diretorio.delete();
			}	
		}
	}

	/**
	 * Compacta um arquivo.
	 * @param arquivo Arquivo para compactar.
	 * @param nomeArquivo Nome do arquivo
	 * @return arquivo compactado
	 */

	public static byte[] compactar(byte[] arquivo, String nomeArquivo){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		ByteArrayInputStream bais = new ByteArrayInputStream(arquivo);
		ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
		// The entry name is the given name with ".zip" appended.
		ZipEntry entry = new ZipEntry(nomeArquivo+".zip");
		try {
			zipOutputStream.putNextEntry(entry);		
			// Prepare byte array for zipping with deflate
			byte[] dataBlock = new byte[1024];
			int count = bais.read(dataBlock, 0, 1024);
			while (count != -1) {
				zipOutputStream.write(dataBlock, 0, count);
				count = bais.read(dataBlock, 0, 1024);
			}
		  	zipOutputStream.flush();
	        // finish() writes the central directory, so the bytes form a complete archive without
	        // closing the stream. After an IOException, whatever was already buffered is returned.
	        zipOutputStream.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();	
	}

	/**
	 * Método que extrai apenas o nome do arquivo de todo o diretório onde o mesmo se encontra 
	 * incluindo separadores de diretórios ("\","/")
	 * @param nomeArquivo
	 * @return nome do arquivo
	 */ 
	public static String retirarCaminhoNomeArquivo(String nomeArquivo){
		// A separator at index 0 is kept, e.g. "/a.txt" stays "/a.txt". Both separators are
		// handled in turn, so "C:\\d/a.txt" gives "a.txt".
		if (nomeArquivo.lastIndexOf("\\") > 0) {
			nomeArquivo = nomeArquivo.substring(nomeArquivo.lastIndexOf("\\")+1, nomeArquivo.length());
		}
		if (nomeArquivo.lastIndexOf("/") > 0) {
			nomeArquivo = nomeArquivo.substring(nomeArquivo.lastIndexOf("/")+1, nomeArquivo.length());
		}
		return nomeArquivo;
	}
	
	/**
	 * Método que troca a extensão do nome de um arquivo por ".p7s"
	 */
	public static String trocarExtensaoNomeArquivo(String nomeArquivo){
		// Replaces the text after the last dot: "peca.final.pdf" becomes "peca.final.p7s".
		nomeArquivo = nomeArquivo.substring(0, nomeArquivo.lastIndexOf(".")).concat(".p7s");
		return nomeArquivo;
	}
	
	/**
	 * Método que acrescenta a extensão ".p7s" no nome do arquivo, quando este for ".pdf".
	 */
	public static String acrescentarExtensaoNomeArquivo(String nomeArquivo){
		if(getExtensaoNomeArquivo(nomeArquivo).equalsIgnoreCase(".pdf")) { 
			nomeArquivo = nomeArquivo.concat(".p7s");
		}
		return nomeArquivo;
	}
	
	/**
	 * Método que obtém a extensão do nome de um arquivo
	 */
	public static String getExtensaoNomeArquivo(String nomeArquivo){
		// Keeps the last dot: "a.b.PDF" gives ".PDF". A name with no dot makes lastIndexOf return
		// -1, and substring then throws.
		nomeArquivo = nomeArquivo.substring(nomeArquivo.lastIndexOf("."), nomeArquivo.length());
		return nomeArquivo;
	}
	
	/**
	 * Método que lê um arquivo e salva seu conteudo em um array de bytes
	 * @param arquivo
	 * @return conteudo do arquivo(java.io.File)
	 */
	public static byte[] abreArquivo(File arquivo) {
		try {
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(arquivo);
				final int fileSize = (int) arquivo.length();
				final byte[] data = new byte[fileSize];
				// read() may return fewer bytes than asked, so it loops until the file length is
				// filled.
				for(int bytesRead = 0; bytesRead < fileSize; ) {
					bytesRead += fileStream.read(data, bytesRead, fileSize - bytesRead);
				}
				return data;
			} finally {
				if (fileStream != null) {
					fileStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Método que faz o download dos arquivos de acordo com a lista de links fornecidos para o diretório
	 * temporário e monta a lista de arquivos a assinar com os caminhos desses arquivos.
	 */
	public static void prepararListaLinks() {
		List<String> listaIdUrl = ApplicationContext.getInstance().getListaIdUrl();
		DefaultListModel listaArquivoAssinarModel = new DefaultListModel(); //model da listaArquivosAssinar

		File diretorio = new File(DIRETORIO_ETCESP_TEMP);
		try {

			//Apaga o diretório temporário, caso já exista
			apagarDiretorio(diretorio);

			//Recria novamente o diretório para nova cópia de arquivos
			diretorio.mkdirs();

			for(String link : listaIdUrl) {
				URL plainFileUpload = new URL(link);

				URLConnection uc = plainFileUpload.openConnection();
				int len = uc.getContentLength();
				InputStream is = new BufferedInputStream(uc.getInputStream());
				ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int offset = 0;
				// A content length of -1 means unknown, so reading stops only at end of stream.
				// With a known length, a short body is an error.
				while (len < 0 || offset < len) {
					int maximo = len < 0 ? buffer.length : Math.min(buffer.length, len - offset);
					int read = is.read(buffer, 0, maximo);
					if (read < 0)
						break;
					conteudo.write(buffer, 0, read);
					offset += read;
				}
				if (len >= 0 && offset < len) {
					throw new IOException(String.format("Read %d bytes; expected %d", offset, len));
				}
				byte[] data = conteudo.toByteArray();

				// The last path segment becomes the local name, so two links ending in the same
				// name overwrite each other.
				String[] token = plainFileUpload.getFile().split("[/]");
				File arquivo = new File(diretorio, token[token.length-1]);
				FileOutputStream fos = new FileOutputStream(arquivo);
				fos.write(data);
				fos.flush();
				fos.close();

				listaArquivoAssinarModel.addElement(arquivo.getAbsolutePath());
			}
			JList listaArquivosAssinar = new JList(listaArquivoAssinarModel);
			// On any failure the loop stops and the previous list model is left as is.
			ComponentesAssinador.getInstance().setListaArquivoAssinar(listaArquivosAssinar);
		} catch (MalformedURLException e) {
			log.debug("MalformedURLException");
		} catch (IOException e) {
			log.debug("IOException");
		} catch(Exception e) {
			log.error(e);
		}
	}
}
