/*
 * Builds, through ArquivoAssinatura, CMS files signed by Joao (chained to Raiz) and Maria
 * (self-signed). It captures System.out while DumpUtil prints the signers. Each signer's name and
 * serial must appear and the root must not. Both signature getters must return the signature of
 * the signer's own certificate.
 */
package br.jus.cnj.projudi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import br.jus.cnj.projudi.Certificados;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpUtilTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void imprimeCadaSignatarioEDevolveAAssinaturaDoCertificado() throws Exception {
		Certificados raiz = new Certificados("Raiz", null);
		Certificados joao = new Certificados("Joao", raiz);
		Certificados maria = new Certificados("Maria", null);
		ArquivoAssinatura arquivo = new ArquivoAssinatura("Teste".getBytes("UTF-8"), "teste.pdf");
		arquivo.adicionaChaveiro(new Chaveiro(joao.pkcs12(new File(pasta.getRoot(), "j.p12"), "s", raiz).getPath(), "s"));
		// Snapshot taken after the first signer only, so the getters below see exactly one signer.
		// The second generateArquivoAssinar, after Maria is added, is the CMS that gets printed.
		CMSSignedData umSignatario = new CMSSignedData(arquivo.generateArquivoAssinar());
		arquivo.adicionaChaveiro(new Chaveiro(maria.pkcs12(new File(pasta.getRoot(), "m.p12"), "s", null).getPath(), "s"));
		CMSSignedData cms = new CMSSignedData(arquivo.generateArquivoAssinar());

		PrintStream saida = System.out;
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		// Autoflush is on, so nothing printed is still buffered when the captured text is read.
		System.setOut(new PrintStream(impresso, true));
		try {
			DumpUtil.dumpSubjectDNName(cms);
			// a cadeia leva também a raiz; vale o certificado do signatário
			assertArrayEquals(joao.certificado.getSignature(), DumpUtil.getSignatureCMSSignedData(umSignatario));
			assertArrayEquals(joao.certificado.getSignature(),
					DumpUtil.getSignatureStore(new CMSProcessableByteArray("Teste".getBytes("UTF-8")), umSignatario.getContentInfo()));
		} finally {
			// Restores the real stdout even when an assertion above fails.
			System.setOut(saida);
		}
		String texto = impresso.toString();
		// (?s) lets .* span lines. The name and serial must be on the same line ([^\n]*) and be
		// followed by whitespace, so a serial that is only a prefix of a longer number does not
		// match.
		assertTrue(texto, texto.matches("(?s).*CN=Joao[^\n]*" + joao.certificado.getSerialNumber() + "\\s.*"));
		assertTrue(texto, texto.matches("(?s).*CN=Maria[^\n]*" + maria.certificado.getSerialNumber() + "\\s.*"));
		assertTrue(texto, !texto.contains("CN=Raiz"));
	}
}
