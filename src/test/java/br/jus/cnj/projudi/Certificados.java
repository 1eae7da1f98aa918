/*
 * Builds throwaway X.509 certificates for tests. Each instance generates a key pair and a
 * certificate. Without an issuer the certificate is self-signed and marked as a CA; with one, it
 * is signed with the issuer's private key. The instance and static helpers put the key and its
 * chain into an empty in-memory PKCS#12 store and write that store to a file. Serial numbers come
 * from the shared static counter serie, so certificates made in one JVM get distinct serials
 * unless a test sets it.
 */
package br.jus.cnj.projudi;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Certificados e arquivos PKCS#12 feitos pelos testes.
 */
public class Certificados {

	/**
	 * Milliseconds in one day, 86,400,000. Because it is a long, 365 * DIA (31,536,000,000) does
	 * not overflow int.
	 */
	public static final long DIA = 24L * 60 * 60 * 1000;
	/** Série do próximo certificado; um teste pode fixá-la. */
	public static long serie = System.currentTimeMillis();

	public final KeyPair par;
	public final X509Certificate certificado;

	public Certificados(String cn, Certificados emissor, Date inicio, Date fim) throws Exception {
		this(cn, emissor, inicio, fim, "RSA");
	}

	/** algoritmo "RSA" ou "EC" (este só autoassinado) */
	public Certificados(String cn, Certificados emissor, Date inicio, Date fim, String algoritmo) throws Exception {
		// addProvider does nothing when a provider of the same name is already installed, so
		// calling it for every certificate is harmless. BC must be present before generate(...,
		// "BC") below.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator gerador = KeyPairGenerator.getInstance(algoritmo);
		gerador.initialize(algoritmo.equals("EC") ? 256 : 1024);
		par = gerador.generateKeyPair();
		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		X500Principal titular = new X500Principal("CN=" + cn + ", O=Teste");
		cert.setSerialNumber(BigInteger.valueOf(serie++));
		cert.setSubjectDN(titular);
		// Without an issuer, the subject names itself as issuer and the certificate is signed with
		// its own key. The signature algorithm follows this certificate's key type, not the
		// issuer's, so an issuer with a different key type cannot sign it; that is why EC is only
		// self-signed.
		cert.setIssuerDN(emissor == null ? titular : emissor.certificado.getSubjectX500Principal());
		cert.setNotBefore(inicio);
		cert.setNotAfter(fim);
		cert.setPublicKey(par.getPublic());
		cert.setSignatureAlgorithm(algoritmo.equals("EC") ? "SHA1withECDSA" : "SHA1withRSA");
		// Critical basic constraints: cA is true only for self-signed certificates, so every
		// issued certificate is an end entity.
		cert.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(emissor == null));
		PrivateKey chaveEmissor = emissor == null ? par.getPrivate() : emissor.par.getPrivate();
		certificado = cert.generate(chaveEmissor, "BC");
	}

	public Certificados(String cn, Certificados emissor) throws Exception {
		// Valid from one day before now to 365 days after, so a small clock difference never makes
		// the certificate not yet valid.
		this(cn, emissor, new Date(System.currentTimeMillis() - DIA), new Date(System.currentTimeMillis() + 365 * DIA));
	}

	/** Põe a chave com a cadeia (o emissor, se houver) no repositório. */
	public void entrada(KeyStore ks, String alias, String senha, Certificados emissor) throws Exception {
		// The chain lists the subject's certificate first and then its issuer. With no issuer it
		// holds only the self-signed certificate.
		Certificate[] cadeia = emissor == null ? new Certificate[] { certificado }
				: new Certificate[] { certificado, emissor.certificado };
		ks.setKeyEntry(alias, par.getPrivate(), senha.toCharArray(), cadeia);
	}

	public static KeyStore repositorio() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading from a null stream creates an empty store; a KeyStore must be loaded before
		// setKeyEntry accepts entries.
		ks.load(null, null);
		return ks;
	}

	public static File gravar(KeyStore ks, File arquivo, String senha) throws Exception {
		FileOutputStream saida = new FileOutputStream(arquivo);
		ks.store(saida, senha.toCharArray());
		saida.close();
		return arquivo;
	}

	/** Grava um PKCS#12 com a chave e a cadeia. */
	public File pkcs12(File arquivo, String senha, Certificados emissor) throws Exception {
		KeyStore ks = repositorio();
		entrada(ks, "chave", senha, emissor);
		return gravar(ks, arquivo, senha);
	}
}
