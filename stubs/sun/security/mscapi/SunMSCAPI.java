/*
 * Substituto (stand-in) do provedor SunMSCAPI, que só os JDKs para Windows trazem: o repositório
 * de certificados do usuário ("Windows-MY"), onde o driver do token/smartcard instala os seus
 * certificados. Aqui o conteúdo do "token" vem de um arquivo PKCS#12 indicado pela propriedade de
 * sistema token.arquivo (senha em token.senha); sem ela o repositório está vazio, como sem cartão.
 * É registrado pelo stubs/java.security (-Djava.security.properties=stubs/java.security), como o
 * JDK do Windows registra o verdadeiro. Não faz parte do programa.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", 1.0, "Substituto do SunMSCAPI: Windows-MY lido de um PKCS#12");
		// Only Windows-MY and SHA1withRSA are registered here. The real SunMSCAPI provider also
		// offers Windows-ROOT, other RSA signature algorithms, an RSA Cipher and an RSA
		// KeyPairGenerator.
		put("KeyStore.Windows-MY", RepositorioWindows.class.getName());
		put("Signature.SHA1withRSA", AssinaturaSHA1comRSA.class.getName());
	}

	public static final class RepositorioWindows extends KeyStoreSpi {

		private final Map<String, X509Certificate[]> cadeias = new LinkedHashMap<String, X509Certificate[]>();
		private final Map<String, Key> chaves = new HashMap<String, Key>();

		@Override
		public void engineLoad(InputStream ignorado, char[] ignorada) throws IOException, NoSuchAlgorithmException, CertificateException {
			cadeias.clear();
			chaves.clear();
			String arquivo = System.getProperty("token.arquivo");
			if (arquivo == null) {
				return;
			}
			char[] senha = System.getProperty("token.senha", "").toCharArray();
			FileInputStream entrada = new FileInputStream(arquivo);
			try {
				KeyStore token = KeyStore.getInstance("PKCS12");
				token.load(entrada, senha);
				for (String alias : Collections.list(token.aliases())) {
					if (token.isKeyEntry(alias)) {
						Certificate[] cadeia = token.getCertificateChain(alias);
						cadeias.put(alias, Arrays.copyOf(cadeia, cadeia.length, X509Certificate[].class));
						chaves.put(alias, token.getKey(alias, senha));
					}
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				entrada.close();
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(cadeias.keySet());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return chaves.containsKey(alias);
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return cadeias.containsKey(alias) ? cadeias.get(alias)[0] : null;
		}

		/** Como o repositório do Windows, devolve um X509Certificate[]. */
		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return cadeias.get(alias);
		}

		/** A senha dada não conta: o token pede o seu PIN. */
		@Override
		public Key engineGetKey(String alias, char[] ignorada) {
			return chaves.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return cadeias.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return cadeias.size();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// Storing a key entry always throws here, whereas the real Windows-MY store can import
			// RSA key entries.
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** Assina com a chave do "token" pelo SHA1withRSA do próprio JDK. */
	public static final class AssinaturaSHA1comRSA extends SignatureSpi {

		private final Signature jdk;

		public AssinaturaSHA1comRSA() throws GeneralSecurityException {
			// Signing runs in the JDK's own RSA implementation on a key held in memory, where the
			// real provider passes the key to the Windows CryptoAPI.
			jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		}

		@Override
		protected void engineInitVerify(PublicKey chave) throws InvalidKeyException {
			jdk.initVerify(chave);
		}

		@Override
		protected void engineInitSign(PrivateKey chave) throws InvalidKeyException {
			jdk.initSign(chave);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			jdk.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int inicio, int tamanho) throws SignatureException {
			jdk.update(b, inicio, tamanho);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return jdk.sign();
		}

		@Override
		protected boolean engineVerify(byte[] assinatura) throws SignatureException {
			return jdk.verify(assinatura);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException();
		}
	}
}
