package br.jus.cnj.projudi;

import static org.junit.Assert.assertTrue;

import br.gov.sp.tce.gui.assinador.AssinadorExterno;
import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.ajuda.DispositivosSuportadosFrame;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Responde pelos testes às janelas modais (mensagens, seletores de arquivo, ajuda), impede que o
 * programa encerre a JVM e acha componentes.
 */
public class Janelas {

	public static final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Integer> saidas = Collections.synchronizedList(new ArrayList<Integer>());
	private static final LinkedList<File[]> escolhas = new LinkedList<File[]>();
	/** Opção escolhida nas confirmações: 0 = "Sim", 1 = "Não" */
	public static volatile int resposta;
	public static volatile JFileChooser ultimoSeletor;
	public static volatile String ultimaAjuda;
	public static volatile Rectangle bordasAjuda;

	static {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object contexto) {
			}

			public void checkExit(int status) {
				// só o System.exit do programa; o JFrame também consulta checkExit
				if (Thread.currentThread().getName().equals("programa")
						&& Arrays.toString(new Throwable().getStackTrace()).contains("Runtime.exit")) {
					saidas.add(status);
					throw new SecurityException("System.exit(" + status + ")");
				}
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Timer(50, e -> responder()).start();
			}
		});
	}

	/** Esvazia os registros e recomeça os contextos do programa. */
	public static void iniciar() throws Exception {
		mensagens.clear();
		saidas.clear();
		synchronized (escolhas) {
			escolhas.clear();
		}
		resposta = 0;
		ultimoSeletor = null;
		ultimaAjuda = null;
		for (Class<?> classe : new Class<?>[] { ApplicationContext.class, ComponentesAssinador.class }) {
			Field instancia = classe.getDeclaredField("instancia");
			instancia.setAccessible(true);
			instancia.set(null, null);
		}
		new File(System.getProperty("user.home")).mkdirs();
		new File(System.getProperty("user.home"), ".assinador.config").delete();
	}

	/** Arquivos que o próximo seletor aprova. */
	public static void escolher(File... arquivos) {
		synchronized (escolhas) {
			escolhas.add(arquivos);
		}
	}

	private static int tamanhoAjuda = -1;

	private static void responder() {
		try {
			responderJanelas();
		} catch (RuntimeException e) {
			// uma exceção aqui pararia o Timer; tenta de novo no próximo ciclo
		}
	}

	private static void responderJanelas() {
		for (Window janela : Window.getWindows()) {
			if (!janela.isShowing() || !(janela instanceof JDialog) || !emLaco(janela)) {
				continue;
			}
			if (janela instanceof DispositivosSuportadosFrame) {
				// a página carrega em segundo plano: espera o tamanho parar de crescer
				JEditorPane pagina = achar(janela, JEditorPane.class, null);
				int tamanho = pagina.getDocument().getLength();
				if (tamanho > 0 && tamanho == tamanhoAjuda) {
					bordasAjuda = janela.getBounds();
					ultimaAjuda = pagina.getText();
					janela.dispose();
					tamanho = -1;
				}
				tamanhoAjuda = tamanho;
				continue;
			}
			JOptionPane painel = achar(janela, JOptionPane.class, null);
			if (painel != null) {
				mensagens.add(String.valueOf(painel.getMessage()));
				painel.setValue(painel.getOptions() == null ? (Object) JOptionPane.OK_OPTION : painel.getOptions()[resposta]);
				continue;
			}
			JFileChooser seletor = achar(janela, JFileChooser.class, null);
			if (seletor != null) {
				ultimoSeletor = seletor;
				File[] arquivos;
				synchronized (escolhas) {
					arquivos = escolhas.poll();
				}
				if (arquivos == null) {
					seletor.cancelSelection();
				} else {
					if (seletor.isMultiSelectionEnabled()) {
						seletor.setSelectedFiles(arquivos);
					} else {
						seletor.setSelectedFile(arquivos[0]);
					}
					seletor.approveSelection();
				}
			}
		}
	}

	/**
	 * Um diálogo que o programa abre fora da EDT fica visível antes de entrar no laço modal; fechado
	 * nesse intervalo, o laço nunca termina. Só se responde depois que ele começa.
	 */
	private static boolean emLaco(Window janela) {
		try {
			Field laco = Dialog.class.getDeclaredField("secondaryLoop");
			laco.setAccessible(true);
			return laco.get(janela) != null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** O primeiro componente do tipo (e do texto, se dado), inclusive dentro de menus. */
	public static <T extends Component> T achar(Component raiz, Class<T> tipo, String texto) {
		if (tipo.isInstance(raiz) && (texto == null || (raiz instanceof AbstractButton && texto.equals(((AbstractButton) raiz).getText())))) {
			return tipo.cast(raiz);
		}
		Component[] filhos = raiz instanceof JMenu ? ((JMenu) raiz).getMenuComponents()
				: raiz instanceof Container ? ((Container) raiz).getComponents() : new Component[0];
		for (Component filho : filhos) {
			T achado = achar(filho, tipo, texto);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	public static void clicar(Component raiz, String texto) throws Exception {
		naEDT(() -> achar(raiz, AbstractButton.class, texto).doClick());
	}

	/** Clica em Assinar; devolve a primeira mensagem. */
	public static String assinar(Component raiz) throws Exception {
		mensagens.clear();
		clicar(raiz, "Assinar");
		return mensagens.isEmpty() ? "" : mensagens.get(0);
	}

	/** Procurar o arquivo de certificado e digitar a senha. */
	public static void usarCertificado(Component raiz, File p12, String senha) throws Exception {
		escolher(p12);
		clicar(raiz, "Procurar");
		naEDT(() -> achar(raiz, JPasswordField.class, null).setText(senha));
	}

	public static void naEDT(Runnable acao) throws Exception {
		SwingUtilities.invokeAndWait(acao);
	}

	public static void esperar(Callable<Boolean> condicao) throws Exception {
		long limite = System.currentTimeMillis() + 30000;
		while (!condicao.call()) {
			assertTrue("tempo esgotado " + mensagens, System.currentTimeMillis() < limite);
			Thread.sleep(50);
		}
	}

	/** Inicia o assinador como o usuário o inicia e espera a janela abrir. */
	public static Thread iniciarPrograma() throws Exception {
		Thread programa = new Thread(new Runnable() {
			public void run() {
				try {
					AssinadorExterno.main(new String[0]);
				} catch (SecurityException e) {
					// o System.exit final
				}
			}
		}, "programa");
		programa.start();
		esperar(() -> dialogo() != null);
		// o laço modal da janela principal roda num evento que o programa posta: ele precisa começar
		// antes que um clique abra outro diálogo, senão prende esse diálogo dentro dele
		esperar(() -> programa.getState() == Thread.State.WAITING
				&& Arrays.toString(programa.getStackTrace()).contains("WaitDispatchSupport.enter"));
		naEDT(() -> {
		});
		return programa;
	}

	public static DialogoPrincipal dialogo() {
		for (Window janela : Window.getWindows()) {
			if (janela instanceof DialogoPrincipal && janela.isShowing()) {
				return (DialogoPrincipal) janela;
			}
		}
		return null;
	}

	/** Fecha o que um teste que falhou deixou aberto. */
	public static void fecharTudo() throws Exception {
		naEDT(() -> {
			for (Window janela : Window.getWindows()) {
				janela.dispose();
			}
		});
	}

	/** Espera o programa encerrar pelo System.exit(0). */
	public static void terminou(Thread programa) throws Exception {
		programa.join(30000);
		assertTrue(!programa.isAlive() && saidas.contains(0));
	}
}
