/*
 * Loads the applet into a HtmlUnit page built from stubs/pagina.html through VisualizadorApplet,
 * and checks what it hands back to the page in each mode. Calls from the applet to the page are
 * collected in order as alert strings. Each test waits for the processar_arquivos alert, then
 * decodes the Base64 payloads of the earlier alerts. The mode is picked by applet parameters: the
 * default signs PDFs within a count limit, 1 sends chosen .p7s files unchanged, 2 signs the editor
 * text, and 3 allows co-signing before Concluir.
 */
package br.gov.sp.tce.gui.assinador;

import static br.jus.cnj.projudi.Janelas.achar;
import static br.jus.cnj.projudi.Janelas.escolher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.jus.cnj.projudi.Assinaturas;
import br.jus.cnj.projudi.Certificados;
import br.jus.cnj.projudi.Janelas;
import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.container.ArquivoAssinarPanel;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import navegador.VisualizadorApplet;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gargoylesoftware.htmlunit.CollectingAlertHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

/**
 * O applet na página stubs/pagina.html, hospedado pelo VisualizadorApplet no HtmlUnit, em cada modo.
 */
public class AssinadorInternoTest {

	/**
	 * Built once per class. Joao's store is written in preparar; Maria's and Ana's are written
	 * only in the tests that need them.
	 */
	private static Certificados joao;
	private static Certificados maria;

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private File p12Joao;
	private File pdf;
	/**
	 * Browser, page, alert collector and applet are recreated by abrir in each test, and fechar
	 * closes the browser.
	 */
	private WebClient navegador;
	private HtmlPage pagina;
	private CollectingAlertHandler alertas;
	private AssinadorInternoUI applet;
	private DialogoPrincipal dialogo;

	@BeforeClass
	public static void certificados() throws Exception {
		joao = new Certificados("Joao", null);
		maria = new Certificados("Maria", null);
	}

	@Before
	public void preparar() throws Exception {
		Janelas.iniciar();
		p12Joao = joao.pkcs12(pasta.newFile("joao.p12"), "senhaJoao", null);
		pdf = pasta.newFile("peticao.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 peticao".getBytes("UTF-8"));
	}

	@After
	public void fechar() throws Exception {
		Janelas.fecharTudo();
		navegador.close();
	}

	/**
	 * Each "name=value" argument becomes one applet parameter, so "mode=2" sets mode to 2; with no
	 * arguments an empty map is passed.
	 */
	private void abrir(String... trocas) throws Exception {
		navegador = VisualizadorApplet.navegador();
		alertas = new CollectingAlertHandler();
		navegador.setAlertHandler(alertas);
		pagina = navegador.getPage(new File("stubs/pagina.html").toURI().toURL());
		Map<String, String> parametros = new HashMap<String, String>();
		for (String troca : trocas) {
			parametros.put(troca.split("=")[0], troca.split("=")[1]);
		}
		applet = (AssinadorInternoUI) VisualizadorApplet.carregar(pagina, parametros);
	}

	/**
	 * Returns a copy, because the collector's own list keeps growing and one test clears it.
	 */
	private List<String> alertas() {
		return new ArrayList<String>(alertas.getCollectedAlerts());
	}

	/** Clica o botão do applet, como o usuário, e espera o diálogo abrir. */
	private void clicarApplet() throws Exception {
		// The click is queued rather than run through naEDT, so the test thread stays free while
		// the click opens the dialog; the test then polls until the dialog exists.
		SwingUtilities.invokeLater(() -> applet.assinaButton.doClick());
		Janelas.esperar(() -> Janelas.dialogo() != null);
		dialogo = Janelas.dialogo();
	}

	/** Espera o applet terminar de entregar à página e devolve o que ela recebeu. */
	private List<String> entregue() throws Exception {
		Janelas.esperar(() -> alertas().contains("processar_arquivos"));
		return alertas();
	}

	private byte[] arquivoEnviado(String alerta) {
		// The payload is the last space-separated field, Base64-decoded; for
		// "enviar_arquivos_assinados_nomeados 0 0 peticao.pdf.p7s X" it decodes X.
		return Base64.getDecoder().decode(alerta.substring(alerta.lastIndexOf(' ') + 1));
	}

	@Test
	public void padraoConfereOsLimitesAssinaUmaVezEEnviaCadaP7s() throws Exception {
		// With a limit of one file and two files added, signing is refused and asks to remove 2 -
		// 1 = 1 file.
		abrir("quantidadeMaximaPermitida=1");
		assertEquals("Assinar Documentos", applet.assinaButton.getText());
		assertEquals(new Dimension(120, 30), applet.assinaButton.getSize());
		clicarApplet();
		// This mode has no Concluir button; a successful Assinar delivers straight to the page.
		assertNull(achar(dialogo, AbstractButton.class, "Concluir"));
		File segundo = pasta.newFile("anexo.pdf");
		escolher(pdf, segundo);
		Janelas.clicar(dialogo, "Adicionar");
		// In this mode the chooser filter rejects .p7s files.
		assertTrue(!Janelas.ultimoSeletor.getChoosableFileFilters()[0].accept(pasta.newFile("a.p7s")));
		Janelas.usarCertificado(dialogo, p12Joao, "senhaJoao");
		assertTrue(Janelas.assinar(dialogo).contains("A quantidade não pode ser superior a 1 arquivos.\nRetire 1 arquivo(s)"));

		Janelas.naEDT(() -> achar(dialogo, javax.swing.JList.class, null).setSelectedIndex(1));
		Janelas.clicar(dialogo, "Remover");
		// Once the second file is removed, signing returns no message and the delivery starts.
		assertEquals("", Janelas.assinar(dialogo));
		List<String> recebido = entregue();
		// Three alerts: the required-fields check answered true, the single file sent as
		// peticao.pdf.p7s, and processar_arquivos.
		assertEquals(3, recebido.size());
		assertEquals("validar_campos_obrigatorios_applet true", recebido.get(0));
		assertTrue(recebido.get(1).startsWith("enviar_arquivos_assinados_nomeados 0 0 peticao.pdf.p7s "));
		// The sent bytes form a complete CMS signature by Joao with the PDF bytes embedded.
		CMSSignedData cms = new CMSSignedData(arquivoEnviado(recebido.get(1)));
		assertEquals(Arrays.asList("CN=Joao,O=Teste"), Assinaturas.signatarios(cms));
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Assinaturas.conteudo(cms));
	}

	@Test
	public void downloadEnviaOsP7sEscolhidosSemPainelDeCertificado() throws Exception {
		File p7s = pasta.newFile("contrato.p7s");
		ArquivoAssinatura anterior = new ArquivoAssinatura("contrato".getBytes("UTF-8"), "contrato.txt");
		anterior.adicionaChaveiro(new Chaveiro(p12Joao.getPath(), "senhaJoao"));
		Files.write(p7s.toPath(), anterior.generateArquivoAssinar());
		abrir("mode=1");
		clicarApplet();
		// Mode 1 has no certificate search button and no signing button.
		assertNull(achar(dialogo, AbstractButton.class, "Procurar"));
		assertNull(achar(dialogo, AbstractButton.class, "Assinar"));
		escolher(p7s);
		Janelas.clicar(dialogo, "Adicionar");
		Janelas.clicar(dialogo, "Concluir");
		List<String> recebido = entregue();
		assertTrue(recebido.get(1).startsWith("enviar_arquivos_assinados_nomeados 0 0 contrato.p7s "));
		// The sent bytes equal the file on disk, so the .p7s goes out unchanged.
		assertArrayEquals(Files.readAllBytes(p7s.toPath()), arquivoEnviado(recebido.get(1)));
	}

	@Test
	public void editorDeTextoEnviaAssinaturaECadeiaAntesDoTexto() throws Exception {
		abrir("mode=2");
		clicarApplet();
		// Mode 2 has no file list; the text to sign is requested from the page through
		// get_texto_editor.
		assertNull(achar(dialogo, ArquivoAssinarPanel.class, null));
		Janelas.usarCertificado(dialogo, p12Joao, "senhaJoao");
		Janelas.assinar(dialogo);
		List<String> recebido = entregue();
		assertEquals("get_texto_editor", recebido.get(0));
		// The second alert is "envio_arquivos_bloquiar <signature> <chain>", with both fields
		// Base64-encoded.
		String[] bloquear = recebido.get(1).split(" ");
		assertEquals("envio_arquivos_bloquiar", bloquear[0]);
		byte[] texto = "Texto do editor a assinar".getBytes();
		// The signature is a bare SHA1withRSA over the text bytes, verified with Joao's public
		// key, not a CMS structure.
		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(joao.certificado);
		verificador.update(texto);
		assertTrue(verificador.verify(Base64.getDecoder().decode(bloquear[1])));
		// The chain is a PkiPath encoding that holds only Joao's certificate.
		assertEquals(Arrays.asList(joao.certificado), CertificateFactory.getInstance("X.509")
				.generateCertPath(new ByteArrayInputStream(Base64.getDecoder().decode(bloquear[2])), "PkiPath").getCertificates());
		// The text itself is sent last, Base64-encoded, after its signature.
		assertEquals("enviar_arquivos_assinados_parcial 0 0 " + Base64.getEncoder().encodeToString(texto), recebido.get(2));
	}

	@Test
	public void editorDeTextoNaoEnviaOTextoSemAssinaturaEAvisa() throws Exception {
		// uma chave EC não assina em SHA1withRSA
		File p12Ana = new Certificados("Ana", null, new Date(System.currentTimeMillis() - Certificados.DIA),
				new Date(System.currentTimeMillis() + Certificados.DIA), "EC").pkcs12(pasta.newFile("ana.p12"), "senhaAna", null);
		abrir("mode=2");
		clicarApplet();
		Janelas.usarCertificado(dialogo, p12Ana, "senhaAna");
		Janelas.assinar(dialogo);
		// Waits for either outcome, so a text sent by mistake still ends the wait and then fails
		// the next assertion.
		Janelas.esperar(() -> !Janelas.mensagens.isEmpty() || alertas().contains("processar_arquivos"));
		// Only the request for the text reached the page; neither a signature nor the text was
		// sent.
		assertEquals(Arrays.asList("get_texto_editor"), alertas());
		assertTrue(Janelas.mensagens.get(0).contains("Não foi possível assinar o texto"));

		// o clique seguinte começa sem o texto que falhou
		alertas.getCollectedAlerts().clear();
		clicarApplet();
		Janelas.usarCertificado(dialogo, p12Joao, "senhaJoao");
		Janelas.assinar(dialogo);
		List<String> recebido = entregue();
		// Four alerts on the second run: the text request, the signature with its chain, the text,
		// and processar_arquivos.
		assertEquals(4, recebido.size());
		assertTrue(recebido.get(2).startsWith("enviar_arquivos_assinados_parcial 0 0 "));
	}

	@Test
	public void externoCoassinaEConcluirEnviaOsArquivos() throws Exception {
		// assinaturaUnica=false lets a second signer sign the same file before Concluir.
		abrir("mode=3", "assinaturaUnica=false");
		clicarApplet();
		escolher(pdf);
		Janelas.clicar(dialogo, "Adicionar");
		Janelas.usarCertificado(dialogo, p12Joao, "senhaJoao");
		assertTrue(Janelas.assinar(dialogo).startsWith("Arquivo assinado com sucesso."));
		Janelas.usarCertificado(dialogo, maria.pkcs12(pasta.newFile("maria.p12"), "senhaMaria", null), "senhaMaria");
		assertTrue(Janelas.assinar(dialogo).startsWith("Arquivo assinado com sucesso."));
		Janelas.clicar(dialogo, "Concluir");
		List<String> recebido = entregue();
		assertTrue(recebido.get(1).startsWith("enviar_arquivos_assinados_nomeados 0 0 peticao.pdf.p7s "));
		CMSSignedData cms = new CMSSignedData(arquivoEnviado(recebido.get(1)));
		// Signers appear in the order they signed.
		assertEquals(Arrays.asList("CN=Joao,O=Teste", "CN=Maria,O=Teste"), Assinaturas.signatarios(cms));
	}

	@Test
	public void camposObrigatoriosPendentesAvisamAPaginaSemAbrirODialogo() throws Exception {
		abrir();
		// Makes the page report its required fields as missing before the click.
		pagina.executeJavaScript("camposPreenchidos = false;");
		Janelas.naEDT(() -> applet.assinaButton.doClick());
		// The click produces only these two alerts, leaves the context closed, and opens no
		// dialog.
		assertEquals(Arrays.asList("validar_campos_obrigatorios_applet false", "avisar_campos_obrigatorios_applet"), alertas());
		assertTrue(ApplicationContext.getInstance().isClosed());
		assertNull(Janelas.dialogo());
	}

	@Test
	public void testeAppletNaoChamaAPagina() throws Exception {
		// With testeApplet=true and testeTexto=abc, configuraAmbiente takes the text from the
		// parameter.
		abrir("mode=2", "testeApplet=true", "testeTexto=abc");
		applet.configuraAmbiente();
		ArquivoAssinatura texto = ApplicationContext.getInstance().getListaArquivoAssinar().get(0);
		assertArrayEquals("abc".getBytes(), texto.getDocumentoOriginal());
		// A signer is added directly, without the dialog, and returning the data must still send
		// nothing to the page.
		texto.adicionaChaveiro(new Chaveiro(p12Joao.getPath(), "senhaJoao"));
		applet.retornaDadosHTML();
		assertEquals(new ArrayList<String>(), alertas());
	}
}
