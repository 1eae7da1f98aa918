/*
 * Wraps a document's bytes for CMS (PKCS#7) signing with Bouncy Castle. The constructor parses the
 * bytes either as an existing signature container or, if parsing fails, as plain content. A
 * current Chaveiro supplies the private key, the certificate and the certificate store.
 * montarCMSProcessableByte either signs fresh content or re-signs the existing content while
 * carrying the earlier signers and certificates over. Results are read back through
 * getArquivoAssinado or written out by escreveArquivoP7s, and checkJaAssinado compares subject CNs
 * to detect a prior signature by the current Chaveiro. Most failures are logged and show up as
 * null or empty results instead of exceptions.
 */
package br.jus.cnj.projudi.mdata;

import br.jus.cnj.projudi.util.EncodingUtil;
import br.jus.cnj.projudi.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;
import org.bouncycastle.x509.X509Store;

public class ArquivoAssinatura {
	private static final Logger log = Logger.getLogger(ArquivoAssinatura.class);

	private byte[] documentoOriginal;
	private String nomeArquivoOriginal;
	/**
	 * Created lazily on the first adicionaChaveiro; membership, and so duplicate handling, follows
	 * Chaveiro's equals and hashCode.
	 */
	private Set<Chaveiro> listaChaveiro;
	private Chaveiro chaveiro;
	/**
	 * Set when the input already parses as CMS signed data, and replaced after each successful
	 * signing.
	 */
	private CMSSignedData cmsSignedData;
	/**
	 * Holds the raw bytes only when they did not parse as CMS; a first signature is generated over
	 * this content.
	 */
	private CMSProcessableByteArray cmsProcessableByteArray;

	public ArquivoAssinatura() {
	}
	
	public ArquivoAssinatura(String nomeArquivoOriginal) throws IOException {
		this(FileUtil.abreArquivo(new File(nomeArquivoOriginal)), nomeArquivoOriginal);
	}
	
	public ArquivoAssinatura(byte[] documentoOriginal, String nomeArquivoOriginal) {
		this.documentoOriginal = documentoOriginal;
		this.nomeArquivoOriginal = nomeArquivoOriginal;
		try {
			// Parsing decides the mode: success means later signatures are added to this
			// container, while a CMSException means the bytes are unsigned content.
			cmsSignedData = new CMSSignedData(documentoOriginal);
		} catch (CMSException e) {
			// conteudo ainda nao assinado
			cmsProcessableByteArray = new CMSProcessableByteArray(documentoOriginal);
		}
	}

	public void escreveArquivoP7s() throws UnrecoverableKeyException, CertStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			IllegalArgumentException, KeyStoreException, InvalidAlgorithmParameterException, IOException, CMSException,
			InstantiationException, IllegalAccessException, ClassNotFoundException, CertificateEncodingException {
		byte[] arquivoAssinado = getArquivoAssinado();
		// Null means nothing is signed yet or encoding failed, and in either case no file is
		// written.
		if (arquivoAssinado != null) {
			File file = getArquivoP7s();

			FileOutputStream envfos = new FileOutputStream(file);
			envfos.write(arquivoAssinado);
			envfos.close();
		}

	}

	public File getArquivoP7s() {
		if (nomeArquivoOriginal == null)
			return null;
		// A name with no dot gives -1 and one starting with a dot gives 0, and both yield null;
		// "a.pdf" gives 1 and passes.
		if (nomeArquivoOriginal.lastIndexOf('.') <= 0)
			return null;
		return new File(FileUtil.acrescentarExtensaoNomeArquivo(nomeArquivoOriginal));
	}

	public ArquivoAssinatura adicionaChaveiro(Chaveiro chaveiro) {
		if (listaChaveiro == null)
			listaChaveiro = new HashSet<Chaveiro>();
		listaChaveiro.add(chaveiro);
		// The added Chaveiro also becomes the current one that the next signing uses; returning
		// this allows chaining.
		setChaveiro(chaveiro);
		return this;
	}

	public Chaveiro getChaveiro() {
		return chaveiro;
	}

	public void setChaveiro(Chaveiro chaveiro) {
		this.chaveiro = chaveiro;
	}

	public byte[] montarCMSProcessableByte() {
		byte[] arquivoAssinado = null;
		try {
			Chaveiro atual = getChaveiro();
			if (atual != null) {
				boolean isToken = false;
				// A non-blank alias selects token mode, which makes getProvider pick SunMSCAPI
				// instead of BC.
				if (atual.getAlias() != null && !atual.getAlias().trim().isEmpty()) {
					isToken = true;
				}
				// arquivoAssinado is still null here, so the choice rests only on cmsSignedData:
				// null means a first signature over the raw content.
				if (arquivoAssinado == null && cmsSignedData == null)
					setCMSSignedData(null, atual.getChavePrivada(), atual.getCertificadoEmissor(),
							atual.getCertStore("BC"), isToken);
				else {

					if (arquivoAssinado == null && cmsSignedData != null)
						arquivoAssinado = cmsSignedData.getEncoded();
					setCMSSignedData(arquivoAssinado, atual.getChavePrivada(), atual.getCertificadoEmissor(),
							atual.getCertStore("BC"), isToken);
				}
			}
			// With no current Chaveiro nothing is signed and this just re-encodes the existing
			// container.
			arquivoAssinado = cmsSignedData.getEncoded();
		} catch (UnrecoverableKeyException e) {
			log.error(e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		} catch (NoSuchProviderException e) {
			log.error(e);
		} catch (IllegalArgumentException e) {
			log.error(e);
		} catch (KeyStoreException e) {
			log.error(e);
		} catch (InvalidAlgorithmParameterException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
		return arquivoAssinado;
	}

	public void setCMSSignedData(byte[] cmsSignedDataByte, PrivateKey chavePrivada, X509Certificate certificadoEmissor,
			CertStore certStore, boolean isToken) {
		try {
			CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
			// Each signature added here uses a SHA-1 digest.
			gerador.addSigner(chavePrivada, certificadoEmissor, CMSSignedDataGenerator.DIGEST_SHA1);

			gerador.addCertificatesAndCRLs(certStore);

			if (cmsSignedDataByte != null) {
				CMSSignedData cmsSignedDataLocal = new CMSSignedData(cmsSignedDataByte);

				// Earlier signers, certificates and attribute certificates go into the generator
				// before generate, so the new container holds the old signatures plus the new one.
				adicionarAssinaturasAntigas(cmsSignedDataLocal, gerador);

				// The content originally signed is re-encapsulated (true), so every signature in
				// the result covers the same bytes.
				cmsSignedData = gerador.generate(cmsSignedDataLocal.getSignedContent(), true, getProvider(isToken));
			} else {
				cmsSignedData = gerador.generate(cmsProcessableByteArray, true, getProvider(isToken));

			}
		} catch (Exception e) {
			// On any failure cmsSignedData keeps its previous value, so callers still get the
			// earlier container.
			log.error(e);
		}
	}

	private void adicionarAssinaturasAntigas(CMSSignedData cmsSignedData, CMSSignedDataGenerator gerador) {
		CertStore certStoreLocal = null;
		X509Store x509Store = null;

		try {
			// parse the certs and crls past as a collection
			certStoreLocal = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
			x509Store = cmsSignedData.getAttributeCertificates("Collection", "BC");

			gerador.addCertificatesAndCRLs(certStoreLocal);

			gerador.addAttributeCertificates(x509Store);

			gerador.addSigners(cmsSignedData.getSignerInfos());
		} catch (Exception e) {
			log.error(e);
		}
	}

	public String getProvider(boolean isToken) {
		if (isToken) {
			try {
				// SunMSCAPI is loaded by reflection; if that fails the error is only logged and
				// its name is still returned.
				Security.addProvider((Provider) Class.forName("sun.security.mscapi.SunMSCAPI").newInstance());
			} catch (Exception e) {
				log.error(e);
			}
			return "SunMSCAPI";
		} else {
			// Security.addProvider ignores an already-installed provider, so repeated calls do not
			// stack copies.
			Security.addProvider(new BouncyCastleProvider());
			return "BC";
		}
	}

	public byte[] getArquivoAssinado() {
		byte[] arquivoAssinado = null;
		try {
			if (cmsSignedData != null)
				arquivoAssinado = cmsSignedData.getEncoded();

		} catch (IllegalArgumentException e) {
			log.error(e);

		} catch (IOException e) {
			log.error(e);

		}
		return arquivoAssinado;
	}

	public byte[] generateArquivoAssinar() {
		return montarCMSProcessableByte();
	}

	public String generateSignature(PrivateKey privateKey, byte[] arquivo) {
		try {

			// Produces a bare SHA1withRSA signature of the given bytes, independent of the CMS
			// state; the result is Base64, or null on failure.
			Signature instance = Signature.getInstance("SHA1withRSA");
			instance.initSign(privateKey);
			instance.update(arquivo);
			byte[] dados = instance.sign();

			return EncodingUtil.base64Encode(dados);

		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		} catch (InvalidKeyException e) {
			log.error(e);
		} catch (SignatureException e) {
			log.error(e);
		}
		return null;
	}

	public String generateCertificationChain(ArrayList<Certificate> certificates) {
		String aCertChainBase64Encoded = new String();
		try {
			JDKX509CertificateFactory certificateFactory = new JDKX509CertificateFactory();
			// The certificates are encoded in list order as a PkiPath; on any failure the empty
			// string is returned.
			CertPath path = certificateFactory.engineGenerateCertPath(certificates);
			byte[] certChainEncoded = path.getEncoded("PkiPath");
			aCertChainBase64Encoded = EncodingUtil.base64Encode(certChainEncoded);
		} catch (CertificateException e) {
			log.debug("CertificateException");
		} catch (Exception e) {
			log.error(e);
		}
		return aCertChainBase64Encoded;
	}

	public Set<Chaveiro> getListaChaveiro() {
		return listaChaveiro;
	}

	public byte[] getDocumentoOriginal() {
		return documentoOriginal;
	}

	public String getNomeArquivoOriginal() {
		String nomeArquivo = nomeArquivoOriginal;
		// Strips the directory part for either separator: "C:\docs\a.pdf" gives "a.pdf", and with
		// no separator the maximum is -1 and the whole name is kept.
		nomeArquivo = nomeArquivo.substring(Math.max(nomeArquivo.lastIndexOf("\\"), nomeArquivo.lastIndexOf("/")) + 1);
		return nomeArquivo;
	}

	/**
	 * Verifica se ja possui uma assinatura deste certificado
	 */
	public boolean jaContemAssinatura(Chaveiro chaveiro) {
		if (getListaChaveiro() == null || getListaChaveiro().isEmpty())
			return false;
		else if (getListaChaveiro().contains(chaveiro))
			return true;
		else
			return false;
	}

	/**
	 * Verifica se o arquivo já possui uma assinatura deste certificado e, caso
	 * possua, registra o chaveiro na lista
	 */

	public boolean checkJaAssinado(Chaveiro chaveiro) {

		// Set first because verificaJaAssinou reads the current Chaveiro's certificate.
		setChaveiro(chaveiro);

		try {
			// A .p7s name means the input itself is a signature container to inspect; otherwise
			// the current signed output is checked. A name with no dot makes substring throw, and
			// the catch below turns that into false.
			if (nomeArquivoOriginal.substring(nomeArquivoOriginal.lastIndexOf('.')).equalsIgnoreCase(".p7s")) {
				if (verificaJaAssinou(getDocumentoOriginal())) {
					adicionaChaveiro(chaveiro);
					// Clearing the current Chaveiro after a match means a later
					// montarCMSProcessableByte only re-encodes and adds no duplicate signature.
					setChaveiro(null);
					return true;
				}
				return false;
			} else if (verificaJaAssinou(getArquivoAssinado())) {
				adicionaChaveiro(chaveiro);
				setChaveiro(null);
				return true;
			}
		} catch (Exception e) {
			log.fatal(e);
			return false;
		}

		return false;
	}

	/**
	 * Verifica se o o arquivo conteudo já possui uma assinatura deste certificado
	 * 
	 * @throws Exception
	 */
	private boolean verificaJaAssinou(byte[] arquivoConteudo) throws Exception {
		try {
			if (arquivoConteudo != null) {
				CMSSignedData p7s = new CMSSignedData(arquivoConteudo);
				CertStore certStore = p7s.getCertificatesAndCRLs("Collection", getProvider(false));
				SignerInformationStore informationStore = p7s.getSignerInfos();
				Collection<SignerInformation> c = informationStore.getSigners();

				// Matching is by subject CN alone, so any two certificates that share a CN count
				// as the same signer.
				String emissor = getNomeEmissorCertificado(chaveiro.getCertificadoEmissor());

				for (SignerInformation signerAtual : c) {
					// Selects the certificates in the container that match this signer's
					// identifier.
					Collection certificados = certStore.getCertificates(signerAtual.getSID());
					Iterator certIt = certificados.iterator();
					while (certIt.hasNext()) {

						X509Certificate cert = (X509Certificate) certIt.next();

						String certificado = getNomeEmissorCertificado(cert);

						if (emissor.equals(certificado)) {
							return true;
						}

					}
				}

			}
		} catch (CMSException e) {
			log.fatal(e);
			throw new Exception("Problemas ao criar representação do arquivo assinado.", e);
		} catch (Exception e) {
			log.error(e);
			throw new Exception("Aquivo assinado com certificado inválido (o período de validade expirou).", e);
		}

		return false;
	}

	/**
	 * Obtém o CN do titular (subject) do certificado
	 */
	public String getNomeEmissorCertificado(X509Certificate cert) {
		// Splits the subject DN on commas and keeps the text after the last "CN=" token:
		// "CN=Alpha, O=Beta" gives "Alpha", and a DN with no CN gives "".
		StringTokenizer st = new StringTokenizer(cert.getSubjectDN().getName(), ",");
		String nome = new String("");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token.trim().startsWith("CN=")) {
				nome = token.trim().substring(3);
			}
		}
		return nome;
	}

}
