/*
 * Builds a four-entry token inside a PKCS#12 file named by system properties, then checks what the
 * token panel lists and how it describes each entry. The entries differ in issuer, start date and
 * expiry. Each test trusts only the Raiz ICP root, so the expected filter, order, serial text and
 * background colour can be stated exactly. The last test signs with the single listed token entry
 * and then co-signs with a file certificate.
 */
package br.gov.sp.tce.gui.assinador;

import static br.jus.cnj.projudi.Janelas.achar;
import static br.jus.cnj.projudi.Janelas.escolher;
import static br.jus.cnj.projudi.Janelas.naEDT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.jus.cnj.projudi.Assinaturas;
import br.jus.cnj.projudi.Certificados;
import br.jus.cnj.projudi.Janelas;
import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA3;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.util.CertificadoUtil;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPasswordField;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Certificados de token (A3) pelo substituto do SunMSCAPI, com o token lido de um PKCS#12.
 */
public class AssinadorTokenTest {

	/**
	 * Placeholder item that asks the user to insert the card and refresh; whenever it is shown, it
	 * is expected at the end of the list.
	 */
	private static final String INSERIR = " -- Inserir o Cartão A3 e Atualizar -- ";
	private static final long DIA = Certificados.DIA;

	/**
	 * The folder is class-level because the token file must outlive every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder pastaToken = new TemporaryFolder();
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private static Certificados raiz;
	private DialogoPrincipal dialogo;
	private Thread programa;

	@BeforeClass
	public static void token() throws Exception {
		long agora = System.currentTimeMillis();
		raiz = new Certificados("Raiz ICP", null);
		Certificados outraRaiz = new Certificados("Outra Raiz", null);
		KeyStore token = Certificados.repositorio();
		// The serial is set right before the entry that should carry it: 0xab is expected as AB
		// and 0x1a2b3c as 1A:2B:3C.
		Certificados.serie = 0xab;
		// Ana is issued by the trusted root and started 10 days ago, Bruno by another root 1 day
		// ago, Davi with no issuer 5 days ago, and Carla by the trusted root but expired 30 days
		// ago.
		new Certificados("Ana", raiz, new java.util.Date(agora - 10 * DIA), new java.util.Date(agora + 300 * DIA)).entrada(token, "ana", "pin", raiz);
		Certificados.serie = 0x1a2b3c;
		new Certificados("Bruno", outraRaiz, new java.util.Date(agora - DIA), new java.util.Date(agora + 300 * DIA)).entrada(token, "bruno", "pin", outraRaiz);
		Certificados.serie = 0xabcde;
		new Certificados("Davi", null, new java.util.Date(agora - 5 * DIA), new java.util.Date(agora + 300 * DIA)).entrada(token, "davi", "pin", null);
		new Certificados("Carla", raiz, new java.util.Date(agora - 400 * DIA), new java.util.Date(agora - 30 * DIA)).entrada(token, "carla", "pin", raiz);
		// The token file and its PIN are published as system properties; semToken clears them so
		// later classes in the same JVM see no token.
		System.setProperty("token.arquivo", Certificados.gravar(token, pastaToken.newFile("token.p12"), "pin").getPath());
		System.setProperty("token.senha", "pin");
	}

	@AfterClass
	public static void semToken() {
		System.clearProperty("token.arquivo");
		System.clearProperty("token.senha");
	}

	@Before
	public void preparar() throws Exception {
		Janelas.iniciar();
		// Only Raiz ICP is trusted: Ana and Carla chain to it, while Bruno and Davi do not.
		ApplicationContext.getInstance().setTrustedRootCerts(new ArrayList<X509Certificate>(Arrays.asList(raiz.certificado)));
	}

	@After
	public void fechar() throws Exception {
		Janelas.fecharTudo();
		// The test that lists aliases directly never starts the program, so there may be no thread
		// to join.
		if (programa != null) {
			programa.join(30000);
		}
	}

	private void iniciar() throws Exception {
		programa = Janelas.iniciarPrograma();
		dialogo = Janelas.dialogo();
	}

	/**
	 * Reads the combo box items in display order.
	 */
	private List<Object> lista() {
		List<Object> itens = new ArrayList<Object>();
		for (int i = 0; i < CertificadoPanelA3.jComboBoxAlias.getItemCount(); i++) {
			itens.add(CertificadoPanelA3.jComboBoxAlias.getItemAt(i));
		}
		return itens;
	}

	private void clicar(String texto) throws Exception {
		Janelas.clicar(dialogo, texto);
	}

	@Test
	public void listaDoTokenFiltraICPBrasilEMostraODetalheDoEscolhido() throws Exception {
		iniciar();
		// na abertura: só os ICP-Brasil válidos; com um só, sem a entrada de inserir
		assertEquals(Arrays.asList("ana"), lista());
		String detalhe = CertificadoPanelA3.areaTexto.getText();
		assertTrue(detalhe, detalhe.startsWith("Número de série: AB\nVálido de "));
		assertTrue(detalhe, detalhe.contains("Expedido por: CN=Raiz ICP"));

		// a cadeia de um vencido não se valida: o filtro o deixa de fora
		clicar("Atualizar");
		assertEquals(Arrays.asList("ana"), lista());
		// With the filter off the order is Ana (trusted, started 10 days ago), then Bruno (1 day
		// ago), then Davi (5 days ago), then the expired Carla and the placeholder.
		naEDT(() -> CertificadoPanelA3.icpBrasilCheckBox.doClick());
		// válidos do mais novo ao mais antigo, ICP-Brasil antes, vencidos por último
		assertEquals(Arrays.asList("ana", "bruno", "davi", "carla", INSERIR), lista());

		naEDT(() -> CertificadoPanelA3.jComboBoxAlias.setSelectedItem("bruno"));
		assertTrue(CertificadoPanelA3.areaTexto.getText().startsWith("Número de série: 1A:2B:3C\n"));
		// The test expects a light yellow background for Bruno, who is valid but outside the
		// trusted root, and red for the expired Carla.
		assertEquals(new Color(255, 255, 204), CertificadoPanelA3.areaTexto.getBackground());
		// um número ímpar de dígitos ganha o zero à esquerda
		naEDT(() -> CertificadoPanelA3.jComboBoxAlias.setSelectedItem("davi"));
		// Davi's serial 0xabcde has five hex digits, so it is expected as 0A:BC:DE.
		assertTrue(CertificadoPanelA3.areaTexto.getText().startsWith("Número de série: 0A:BC:DE\n"));
		naEDT(() -> CertificadoPanelA3.jComboBoxAlias.setSelectedItem("carla"));
		assertEquals(new Color(220, 0, 0), CertificadoPanelA3.areaTexto.getBackground());
		clicar("Cancelar");
		Janelas.terminou(programa);
	}

	@Test
	public void semRaizesNenhumCertificadoEICPBrasil() throws Exception {
		// With no trusted roots, no entry counts as ICP-Brasil. The filtered list is then only the
		// placeholder, and the unfiltered list is ordered by start date alone: Bruno (1 day ago),
		// Davi (5), Ana (10), then the expired Carla.
		ApplicationContext.getInstance().setTrustedRootCerts(null);
		assertEquals(Arrays.asList(INSERIR), Arrays.asList(CertificadoUtil.listarAliasTokenSmart(true)));
		assertEquals(Arrays.asList("bruno", "davi", "ana", "carla", INSERIR), Arrays.asList(CertificadoUtil.listarAliasTokenSmart(false)));
	}

	@Test
	public void assinaComOTokenSemSenhaECoassinaComArquivo() throws Exception {
		Certificados maria = new Certificados("Maria", null);
		File p12 = maria.pkcs12(pasta.newFile("maria.p12"), "senhaMaria", null);
		File pdf = pasta.newFile("voto.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 voto".getBytes("UTF-8"));
		iniciar();
		escolher(pdf);
		clicar("Adicionar");
		// Ana is the only entry listed, so the token option is preselected, no password field is
		// shown, and signing succeeds without a typed password.
		assertTrue(CertificadoPanelA3.a3.isSelected());
		assertFalse(achar(dialogo, JPasswordField.class, null).isVisible());
		assertTrue(Janelas.assinar(dialogo).startsWith("Arquivo assinado com sucesso."));

		// Switching to a file certificate in the same dialog adds Maria's signature after Ana's in
		// the written .p7s.
		Janelas.usarCertificado(dialogo, p12, "senhaMaria");
		assertTrue(Janelas.assinar(dialogo).startsWith("Arquivo assinado com sucesso."));
		clicar("Concluir");
		Janelas.terminou(programa);

		CMSSignedData cms = Assinaturas.abrir(new File(pdf.getPath() + ".p7s"));
		assertEquals(Arrays.asList("CN=Ana,O=Teste", "CN=Maria,O=Teste"), Assinaturas.signatarios(cms));
	}
}
