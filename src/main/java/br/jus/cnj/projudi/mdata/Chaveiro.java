package br.jus.cnj.projudi.mdata;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Chaveiro de um signatário: o repositório de chaves, o alias da entrada de chave privada e a
 * senha. Vem de um arquivo PKCS#12 (A1) ou de um alias do repositório do Windows (A3).
 */
public class Chaveiro {

	private KeyStore keyStore;
	/** Alias do token/smartcard; nulo para o certificado em arquivo */
	private String alias;
	private String aliasChave;
	private String senha;
	private X509Certificate certificadoEmissor;
	private Certificate[] cadeiaCertificado;

	/**
	 * Certificado em arquivo (A1): abre o PKCS#12 com a senha e toma a sua entrada de chave.
	 */
	public Chaveiro(String caminhoArquivoCertificado, String senha) throws GeneralSecurityException {
		Security.addProvider(new BouncyCastleProvider());
		this.senha = senha;
		keyStore = KeyStore.getInstance("PKCS12");
		try {
			FileInputStream arquivo = new FileInputStream(caminhoArquivoCertificado);
			try {
				keyStore.load(arquivo, senha.toCharArray());
			} finally {
				arquivo.close();
			}
		} catch (IOException e) {
			// senha errada chega como IOException
			throw new GeneralSecurityException("Não foi possível abrir o arquivo de certificado.", e);
		}
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements() && aliasChave == null) {
			String atual = aliases.nextElement();
			if (keyStore.isKeyEntry(atual)) {
				aliasChave = atual;
			}
		}
		carregaCertificados();
	}

	/**
	 * Token/SmartCard (A3): o repositório do Windows, que pede o PIN por conta própria.
	 */
	public Chaveiro(char[] alias, String senha) throws GeneralSecurityException {
		Security.addProvider(new BouncyCastleProvider());
		this.alias = new String(alias);
		this.aliasChave = this.alias;
		this.senha = senha;
		keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		try {
			keyStore.load(null, null);
		} catch (IOException e) {
			throw new GeneralSecurityException("Não foi possível abrir o repositório de certificados.", e);
		}
		carregaCertificados();
	}

	private void carregaCertificados() throws KeyStoreException {
		if (aliasChave == null || !keyStore.isKeyEntry(aliasChave)) {
			throw new KeyStoreException("Nenhuma chave privada encontrada: " + aliasChave);
		}
		certificadoEmissor = (X509Certificate) keyStore.getCertificate(aliasChave);
		cadeiaCertificado = keyStore.getCertificateChain(aliasChave);
	}

	public String getAlias() {
		return alias;
	}

	public PrivateKey getChavePrivada() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		return (PrivateKey) keyStore.getKey(aliasChave, senha == null ? null : senha.toCharArray());
	}

	public X509Certificate getCertificadoEmissor() {
		return certificadoEmissor;
	}

	public CertStore getCertStore(String provider) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(mergeCadeiaCertificadoComEmissor()), provider);
	}

	/**
	 * A cadeia de certificados, com o certificado do signatário em primeiro.
	 */
	public ArrayList<Certificate> mergeCadeiaCertificadoComEmissor() {
		ArrayList<Certificate> cadeia = new ArrayList<Certificate>();
		cadeia.add(certificadoEmissor);
		if (cadeiaCertificado != null) {
			for (Certificate certificado : cadeiaCertificado) {
				if (!certificado.equals(certificadoEmissor)) {
					cadeia.add(certificado);
				}
			}
		}
		return cadeia;
	}

	public boolean validaCadeiaCertificado() {
		return cadeiaCertificado != null && cadeiaCertificado.length > 0;
	}

	public boolean validaChavePrivada() {
		try {
			return getChavePrivada() != null;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public boolean validaEmissor() {
		return certificadoEmissor != null;
	}

	@Override
	public boolean equals(Object outro) {
		return outro instanceof Chaveiro && certificadoEmissor.equals(((Chaveiro) outro).certificadoEmissor);
	}

	@Override
	public int hashCode() {
		return certificadoEmissor.hashCode();
	}
}
