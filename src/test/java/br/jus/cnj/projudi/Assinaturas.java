/*
 * Opens a signed CMS (PKCS#7) file with BouncyCastle and checks it. abrir parses the file's bytes.
 * signatarios checks each signer against its own certificate taken from the CMS and returns the
 * subject names. conteudo returns the signed bytes that the CMS carries inside it.
 */
package br.jus.cnj.projudi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Confere com o BouncyCastle um CMS gerado pelo programa.
 */
public class Assinaturas {

	public static CMSSignedData abrir(File p7s) throws Exception {
		return new CMSSignedData(Files.readAllBytes(p7s.toPath()));
	}

	/** Verifica cada assinatura com o certificado do signatário e devolve os titulares, em ordem. */
	public static List<String> signatarios(CMSSignedData cms) throws Exception {
		CertStore certificados = cms.getCertificatesAndCRLs("Collection", "BC");
		List<String> titulares = new ArrayList<String>();
		for (Object objeto : cms.getSignerInfos().getSigners()) {
			SignerInformation signatario = (SignerInformation) objeto;
			// Takes the first certificate that matches the signer ID (issuer and serial). If the
			// CMS carries no such certificate, next() throws NoSuchElementException instead of
			// failing the assert.
			X509Certificate cert = (X509Certificate) certificados.getCertificates(signatario.getSID()).iterator().next();
			assertTrue(signatario.verify(cert, "BC"));
			titulares.add(cert.getSubjectX500Principal().getName());
		}
		// Sorting makes the result independent of signer order inside the CMS, so tests can
		// compare it with a fixed alphabetical list.
		Collections.sort(titulares);
		return titulares;
	}

	public static byte[] conteudo(CMSSignedData cms) {
		return (byte[]) cms.getSignedContent().getContent();
	}
}
