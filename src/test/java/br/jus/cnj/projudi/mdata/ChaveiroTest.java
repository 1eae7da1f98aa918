/*
 * Checks Chaveiro, which opens a PKCS#12 file with a password. A file holding a key and its chain
 * gives a merged list with the signer first and the issuer after. A file with only a certificate
 * entry and no private key is refused with GeneralSecurityException.
 */
package br.jus.cnj.projudi.mdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.jus.cnj.projudi.Certificados;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChaveiroTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void arquivoComCadeiaPoeOSignatarioPrimeiroESemChaveERecusado() throws Exception {
		Certificados raiz = new Certificados("Raiz", null);
		Certificados joao = new Certificados("Joao", raiz);
		Chaveiro chaveiro = new Chaveiro(joao.pkcs12(pasta.newFile("joao.p12"), "s", raiz).getPath(), "s");
		assertNull(chaveiro.getAlias());
		// The file was written with the chain joao then raiz, so the expected list keeps that
		// order.
		assertEquals(Arrays.asList(joao.certificado, raiz.certificado), chaveiro.mergeCadeiaCertificadoComEmissor());

		KeyStore soCertificado = Certificados.repositorio();
		soCertificado.setCertificateEntry("raiz", raiz.certificado);
		File arquivo = Certificados.gravar(soCertificado, pasta.newFile("raiz.p12"), "s");
		try {
			// fail() throws AssertionError, which the catch below does not intercept, so the test
			// fails if no exception is thrown.
			new Chaveiro(arquivo.getPath(), "s");
			fail();
		} catch (GeneralSecurityException e) {
			// sem entrada de chave privada
		}
	}
}
