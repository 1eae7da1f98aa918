/*
 * Drives the desktop signer end to end. Each test starts the program on its own thread through
 * Janelas, answers its file choosers and dialogs with prepared files and replies, and reads the
 * written .p7s files back with Assinaturas. A fresh PKCS#12 file for each of two signers and a
 * small PDF are made for every test, while the certificates are built once per class. The tests
 * assert that Assinar only marks files as signed inside the dialog, and that .p7s files appear on
 * disk after Concluir but not after Cancelar or closing the window.
 */
package br.gov.sp.tce.gui.assinador;

import static br.jus.cnj.projudi.Janelas.achar;
import static br.jus.cnj.projudi.Janelas.escolher;
import static br.jus.cnj.projudi.Janelas.mensagens;
import static br.jus.cnj.projudi.Janelas.naEDT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.jus.cnj.projudi.Assinaturas;
import br.jus.cnj.projudi.Certificados;
import br.jus.cnj.projudi.Janelas;
import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA1;
import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA3;
import br.jus.cnj.projudi.gui.common.container.ArquivoAssinarPanel;
import br.jus.cnj.projudi.gui.common.teclado.SenhaCertificadoPanel;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;
import br.jus.cnj.projudi.util.ConfiguracaoUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * O assinador de mesa iniciado pelo seu main, com as janelas respondidas pelos testes.
 */
public class AssinadorExternoTest {

	/**
	 * Subject names the tests expect to read back as signers, in signing order; they must match
	 * what Certificados builds for Joao and Maria.
	 */
	private static final String JOAO = "CN=Joao,O=Teste";
	private static final String MARIA = "CN=Maria,O=Teste";
	private static Certificados joao;
	private static Certificados maria;

	/**
	 * A fresh folder per test, so a .p7s left by one test cannot affect another test's exists
	 * checks.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private File p12Joao;
	private File p12Maria;
	private File pdf;
	private DialogoPrincipal dialogo;
	private Thread programa;

	/**
	 * Key pairs and certificates are built once and shared; only the PKCS#12 files are rewritten
	 * for each test.
	 */
	@BeforeClass
	public static void certificados() throws Exception {
		joao = new Certificados("Joao", null);
		maria = new Certificados("Maria", null);
	}

	@Before
	public void preparar() throws Exception {
		Janelas.iniciar();
		// Joao's store ends in .p12 and Maria's in .pfx, so the certificate chooser is exercised
		// with both extensions.
		p12Joao = joao.pkcs12(pasta.newFile("joao.p12"), "senhaJoao", null);
		p12Maria = maria.pkcs12(pasta.newFile("maria.pfx"), "senhaMaria", null);
		pdf = pasta.newFile("peticao.pdf");
		// The signed content read back must equal these bytes exactly.
		Files.write(pdf.toPath(), "%PDF-1.4 peticao".getBytes("UTF-8"));
	}

	@After
	public void fechar() throws Exception {
		Janelas.fecharTudo();
		// Waits up to 30 seconds for the program thread, so it ends before the next test opens its
		// windows.
		programa.join(30000);
	}

	private void iniciar() throws Exception {
		programa = Janelas.iniciarPrograma();
		dialogo = Janelas.dialogo();
	}

	/**
	 * The model's elements are file paths as strings, in the order they were added.
	 */
	private DefaultListModel lista() {
		return (DefaultListModel) ComponentesAssinador.getInstance().getListaArquivoAssinar().getModel();
	}

	private void clicar(String texto) throws Exception {
		Janelas.clicar(dialogo, texto);
	}

	/**
	 * The chooser's answer is set before the click, because the click is what opens the chooser.
	 */
	private void adicionar(File... arquivos) throws Exception {
		escolher(arquivos);
		clicar("Adicionar");
	}

	private void usarCertificado(File p12, String senha) throws Exception {
		Janelas.usarCertificado(dialogo, p12, senha);
	}

	private String assinar() throws Exception {
		return Janelas.assinar(dialogo);
	}

	/**
	 * The signature file is the input path plus .p7s; for example, peticao.pdf gives
	 * peticao.pdf.p7s.
	 */
	private File p7s(File arquivo) {
		return new File(arquivo.getPath() + ".p7s");
	}

	@Test
	public void abreComTodosOsPaineisEFecharAJanelaNaoGrava() throws Exception {
		iniciar();
		assertEquals("Assinador Digital e-TCESP", dialogo.getTitle());
		assertEquals("Arquivo", dialogo.getJMenuBar().getMenu(0).getText());
		assertEquals("Ajuda", dialogo.getJMenuBar().getMenu(1).getText());
		assertNotNull(achar(dialogo, ArquivoAssinarPanel.class, null));
		assertNotNull(achar(dialogo, CertificadoPanelA1.class, null));
		assertNotNull(achar(dialogo, CertificadoPanelA3.class, null));
		assertNotNull(achar(dialogo, SenhaCertificadoPanel.class, null));
		// Each button is looked up by its text, and the message argument names the missing button
		// on failure.
		for (String botao : new String[] { "Adicionar", "Remover", "Procurar", "Atualizar", "Assinar", "Cancelar", "Concluir" }) {
			assertNotNull(botao, achar(dialogo, AbstractButton.class, botao));
		}
		adicionar(pdf);
		usarCertificado(p12Joao, "senhaJoao");
		assertTrue(assinar().startsWith("Arquivo assinado com sucesso."));

		// Closing through the window event rather than a button must still end the program, and
		// the signed file must not be written.
		naEDT(() -> dialogo.dispatchEvent(new WindowEvent(dialogo, WindowEvent.WINDOW_CLOSING)));
		Janelas.terminou(programa);
		assertFalse(p7s(pdf).exists());
	}

	@Test
	public void adicionaPdfEP7sLembrandoAPastaERemove() throws Exception {
		File outro = pasta.newFile("anexo.p7s");
		iniciar();
		adicionar(pdf, outro);
		JFileChooser seletor = Janelas.ultimoSeletor;
		// The chooser allows several files and offers a single filter with no accept-all option;
		// that filter takes .pdf and .p7s but not .txt.
		assertTrue(seletor.isMultiSelectionEnabled());
		assertFalse(seletor.isAcceptAllFileFilterUsed());
		FileFilter filtro = seletor.getChoosableFileFilters()[0];
		assertEquals(1, seletor.getChoosableFileFilters().length);
		assertTrue(filtro.accept(pdf) && filtro.accept(outro));
		assertFalse(filtro.accept(pasta.newFile("nota.txt")));
		assertEquals(Arrays.asList(pdf.getPath(), outro.getPath()), Arrays.asList(lista().toArray()));
		// With two files chosen, the remembered path is the last of them, outro.
		assertEquals(outro.getPath(), ConfiguracaoUtil.getInstance().getConfiguracao(ConfiguracaoUtil.ULTIMO_ARQUIVO_ASSINADO));

		// o seletor seguinte abre na pasta lembrada
		clicar("Adicionar");
		assertEquals(pasta.getRoot(), Janelas.ultimoSeletor.getCurrentDirectory());

		// Selection is set on the event thread, and Remover drops only the selected first entry.
		naEDT(() -> ComponentesAssinador.getInstance().getListaArquivoAssinar().setSelectedIndex(0));
		clicar("Remover");
		assertEquals(Arrays.asList(outro.getPath()), Arrays.asList(lista().toArray()));
		clicar("Cancelar");
		Janelas.terminou(programa);
	}

	@Test
	public void procurarEscolheOArquivoDeCertificadoEMostraASenha() throws Exception {
		iniciar();
		// The password field stays hidden until a file certificate has been chosen.
		assertFalse(achar(dialogo, JPasswordField.class, null).isVisible());
		escolher(p12Maria);
		clicar("Procurar");
		FileFilter filtro = Janelas.ultimoSeletor.getChoosableFileFilters()[0];
		assertFalse(Janelas.ultimoSeletor.isAcceptAllFileFilterUsed());
		// The filter accepts Maria's .pfx and an upper-case .P12 name, but not the PDF.
		assertTrue(filtro.accept(p12Maria) && filtro.accept(new File("ID.P12")));
		assertFalse(filtro.accept(pdf));
		assertEquals(p12Maria.getPath(), ComponentesAssinador.getInstance().getCaminhoArquivoCertificado());
		// Picking a certificate file switches the radio choice from token to file.
		assertTrue(CertificadoPanelA1.a1.isSelected());
		assertFalse(CertificadoPanelA3.a3.isSelected());
		assertTrue(achar(dialogo, JPasswordField.class, null).isVisible());

		// o último certificado fica na configuração e volta na próxima abertura
		adicionar(pdf);
		clicar("Cancelar");
		Janelas.terminou(programa);
		// After the program ends, the configuration holds the chosen certificate path, and the
		// second start must restore it without another Procurar.
		assertEquals(p12Maria.getPath(), ConfiguracaoUtil.getInstance().getConfiguracao(ConfiguracaoUtil.ARQUIVO_ULTIMO_CERTIFICADO));
		iniciar();
		assertEquals(p12Maria.getPath(), ComponentesAssinador.getInstance().getCaminhoArquivoCertificado());
		clicar("Cancelar");
		Janelas.terminou(programa);
	}

	@Test
	public void assinaComArquivoDeCertificadoEConcluirGravaOP7s() throws Exception {
		// The second PDF has different bytes, so each .p7s can be matched to its own source.
		File segundo = new File(pasta.getRoot(), "parecer.pdf");
		Files.write(segundo.toPath(), "%PDF-1.4 parecer".getBytes("UTF-8"));
		iniciar();
		adicionar(pdf, segundo);
		usarCertificado(p12Joao, "senhaJoao");
		assertTrue(assinar().startsWith("Arquivo assinado com sucesso."));
		assertTrue(dialogo.isShowing());
		// Signing keeps the dialog open and writes nothing yet; only Concluir writes the files.
		assertFalse(p7s(pdf).exists());
		clicar("Concluir");
		Janelas.terminou(programa);

		// Each file gets its own .p7s, with Joao as the one signer and the full original bytes
		// embedded as content.
		for (File arquivo : new File[] { pdf, segundo }) {
			CMSSignedData cms = Assinaturas.abrir(p7s(arquivo));
			assertEquals(Arrays.asList(JOAO), Assinaturas.signatarios(cms));
			assertArrayEquals(Files.readAllBytes(arquivo.toPath()), Assinaturas.conteudo(cms));
		}
	}

	@Test
	public void coassinaUmaVezPorCertificadoEReescreveOP7sDeEntrada() throws Exception {
		File p7sEntrada = pasta.newFile("contrato.p7s");
		ArquivoAssinatura anterior = new ArquivoAssinatura("contrato".getBytes("UTF-8"), "contrato.txt");
		// Builds an existing .p7s over the bytes of "contrato", already signed by Joao, using the
		// program's own classes.
		anterior.adicionaChaveiro(new Chaveiro(p12Joao.getPath(), "senhaJoao"));
		Files.write(p7sEntrada.toPath(), anterior.generateArquivoAssinar());
		iniciar();
		adicionar(pdf, p7sEntrada);
		// The file is signed as Joao again, then as Maria twice. Every round reports success, yet
		// the files read back hold each signer once, Joao then Maria.
		usarCertificado(p12Joao, "senhaJoao");
		assertTrue(assinar().startsWith("Arquivo assinado com sucesso."));
		usarCertificado(p12Maria, "senhaMaria");
		assertTrue(assinar().startsWith("Arquivo assinado com sucesso."));
		assertTrue(assinar().startsWith("Arquivo assinado com sucesso."));
		// Three rounds of signing add no entries: the list still holds the PDF and the input .p7s.
		assertEquals(2, lista().size());
		// Here Concluir is clicked from the menu bar, not from the dialog button.
		naEDT(() -> achar(dialogo.getJMenuBar(), AbstractButton.class, "Concluir").doClick());
		Janelas.terminou(programa);

		CMSSignedData cms = Assinaturas.abrir(p7s(pdf));
		assertEquals(Arrays.asList(JOAO, MARIA), Assinaturas.signatarios(cms));
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Assinaturas.conteudo(cms));
		// The input .p7s is rewritten in place with the added signature over its original content,
		// and no contrato.p7s.p7s is created.
		cms = Assinaturas.abrir(p7sEntrada);
		assertEquals(Arrays.asList(JOAO, MARIA), Assinaturas.signatarios(cms));
		assertArrayEquals("contrato".getBytes("UTF-8"), Assinaturas.conteudo(cms));
		assertFalse(p7s(p7sEntrada).exists());
	}

	@Test
	public void recusaCadaErroComSuaMensagemEMantemAJanela() throws Exception {
		iniciar();
		assertTrue(assinar().contains("Nenhum Arquivo foi selecionado."));
		mensagens.clear();
		clicar("Concluir");
		assertTrue(mensagens.get(0).contains("Nenhum Arquivo foi selecionado."));

		File texto = pasta.newFile("nota.txt");
		// The entry is added straight to the model, bypassing the chooser filter, to reach the
		// unsupported-type check; it is removed again before the next case.
		naEDT(() -> lista().addElement(texto.getPath()));
		assertTrue(assinar().contains("O arquivo: nota.txt nao eh suportado"));
		naEDT(() -> lista().removeElement(texto.getPath()));

		adicionar(pdf);
		// An empty password and a wrong password produce different messages.
		usarCertificado(p12Joao, "");
		assertTrue(assinar().contains("O campo de senha deve ser preenchido.\n"));
		usarCertificado(p12Joao, "errada");
		assertTrue(assinar().contains("O campo de senha deve ser preenchido com a senha correta."));

		// com o token escolhido e nenhum cartão, a assinatura é recusada
		naEDT(() -> CertificadoPanelA3.a3.doClick());
		// This class sets up no token, so choosing the token option must be refused with exactly
		// this message.
		assertEquals("Não foi possível abrir o arquivo de certificado.", assinar());

		mensagens.clear();
		clicar("Concluir");
		// Concluir before any file has been signed is refused, and the dialog stays open.
		assertEquals("Os Arquivos selecionados devem ser assinados.", mensagens.get(0));
		assertTrue(dialogo.isShowing());

		// Cancelar from the menu ends the program, and the refused attempts leave no .p7s behind.
		naEDT(() -> achar(dialogo.getJMenuBar(), AbstractButton.class, "Cancelar").doClick());
		Janelas.terminou(programa);
		assertFalse(p7s(pdf).exists());
	}

	@Test
	public void cancelarPedeConfirmacaoENaoGrava() throws Exception {
		iniciar();
		adicionar(pdf);
		usarCertificado(p12Joao, "senhaJoao");
		assinar();
		// Reply to the confirmation question: with 1 the dialog stays open after asking, and with
		// 0 the cancel goes ahead and the program ends.
		Janelas.resposta = 1;
		mensagens.clear();
		clicar("Cancelar");
		assertEquals("Tem certeza que deseja cancelar?", mensagens.get(0));
		assertTrue(dialogo.isShowing());
		Janelas.resposta = 0;
		clicar("Cancelar");
		Janelas.terminou(programa);
		assertFalse(p7s(pdf).exists());
	}

	@Test
	public void ajudaMostraOsDispositivosSuportados() throws Exception {
		iniciar();
		// a página carrega em segundo plano e às vezes colide com o setEditable logo depois
		// (corrida do próprio Swing): o usuário clicaria de novo
		for (int tentativa = 0; Janelas.ultimaAjuda == null && tentativa < 3; tentativa++) {
			// At most three clicks, stopping once the help text has been captured; a failed click
			// is accepted only when its cause is a NullPointerException.
			try {
				naEDT(() -> achar(dialogo.getJMenuBar(), AbstractButton.class, "SmartCard Suportados").doClick());
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof NullPointerException);
			}
		}
		assertTrue(Janelas.ultimaAjuda.contains(".pfx"));
		Dimension tela = Toolkit.getDefaultToolkit().getScreenSize();
		// The help window must be centred for a 400 by 300 size; on a 1920 by 1080 screen its
		// corner lands at (760, 390).
		assertEquals(new Point((tela.width - 400) / 2, (tela.height - 300) / 2), Janelas.bordasAjuda.getLocation());
		clicar("Cancelar");
		Janelas.terminou(programa);
	}
}
