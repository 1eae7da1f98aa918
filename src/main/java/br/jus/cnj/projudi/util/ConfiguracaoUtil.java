/*
 * Keeps user settings in the properties file .assinador.config in the user's home directory,
 * creating it empty when it is absent. Every read reloads the file, so changes written elsewhere
 * are seen. salvarUltimaConfiguracao reads the current properties, overwrites the last certificate
 * and last folder keys from ComponentesAssinador, and writes the whole set back.
 */
package br.jus.cnj.projudi.util;

import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfiguracaoUtil {

	public static final String ARQUIVO_CONFIGURACAO = ".assinador.config"; 

	public static final String ARQUIVO_ULTIMO_CERTIFICADO = "last-PFX-file-name";

	public static final String ARQUIVO_ULTIMA_BIBLIOTECA = "last-PKCS11-file-name";
	
	public static final String ULTIMO_ARQUIVO_ASSINADO = "last-file-name";
	
	private static ConfiguracaoUtil instancia;

	private Properties configuracoes;

	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static ConfiguracaoUtil getInstance() {
		if(instancia == null) {
			instancia = new ConfiguracaoUtil();
		}
		return instancia;
	}

	public String getConfiguracao(String chave) {
		configuracoes = getConfiguracaoProperties();
		return configuracoes.getProperty(chave);
	}
	
	/**
	 * Rewrites the whole file with props, so any key missing from props is dropped; failures are
	 * only printed.
	 */
	public void salvaConfiguracao(Properties props){
		try {
			FileOutputStream configFileStream = new FileOutputStream(getArquivoConfiguracao());
			props.store(configFileStream, "");
			configFileStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private File getArquivoConfiguracao() throws IOException{
		String nomeArquivo = System.getProperty("user.home")+System.getProperty("file.separator")+ARQUIVO_CONFIGURACAO;
		
		File arquivoConfiguracao = new File(nomeArquivo);
		if (!arquivoConfiguracao.exists()){
			arquivoConfiguracao.createNewFile();
		}
	
		return arquivoConfiguracao;
	}

	/**
	 * Returns a fresh Properties loaded from the file, or null when opening or reading fails.
	 */
	public Properties getConfiguracaoProperties() {
		try {
			FileInputStream streamArquivoConfiguracao = new FileInputStream(getArquivoConfiguracao());
			Properties configuracaoProperties = new Properties();
			configuracaoProperties.load(streamArquivoConfiguracao);
			streamArquivoConfiguracao.close();
			return configuracaoProperties;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void salvarUltimaConfiguracao() {
		
		Properties properties = getConfiguracaoProperties();
		
		ComponentesAssinador componentesAssinador = ComponentesAssinador.getInstance();
		if (componentesAssinador.getCaminhoArquivoCertificado() != null) {
			properties.setProperty(ARQUIVO_ULTIMO_CERTIFICADO, componentesAssinador.getCaminhoArquivoCertificado());
		}
		
		// The folder path is stored under ULTIMO_ARQUIVO_ASSINADO. A null value leaves the earlier
		// entry in place.
		if (componentesAssinador.getCaminhoPasta() != null) {
			properties.setProperty(ULTIMO_ARQUIVO_ASSINADO, componentesAssinador.getCaminhoPasta());
		}
		
		salvaConfiguracao(properties);
	}
	
}
