/*
 * Browser applet that shows a single button and, on each click, collects files or editor text
 * through DialogoPrincipal and hands the result back to the page through JavaScript calls. Applet
 * parameters and the page's answers are copied into the shared ApplicationContext singleton, which
 * holds the mode, the limits, the closed flag and the list of files to sign. A click runs
 * configuraAmbiente, then the dialog, then retornaDadosHTML, which sends each file through
 * quebrarEnviar. Finally it asks the page to process what it received. In test mode every
 * JavaScript call is skipped.
 */
package br.gov.sp.tce.gui.assinador;

import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;
import br.jus.cnj.projudi.util.EncodingUtil;
import br.jus.cnj.projudi.util.FileUtil;
import br.jus.cnj.projudi.util.MensagemDialog;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public class AssinadorInternoUI extends Applet {

	protected static final long serialVersionUID = 1L;
	protected static final String ROTULO_BOTAO_DEFAULT = "Inserir";
	/**
	 * Red, green and blue parts joined by hyphens. setupBackground splits this on "-", so
	 * "190-190-190" becomes new Color(190, 190, 190).
	 */
	protected static final String COR_DE_FUNDO_DEFAULT = "190-190-190";
	protected static final Logger log = Logger.getLogger(AssinadorInternoUI.class);
	/**
	 * Reloaded from ApplicationContext on every click, and again in retornaDadosHTML.
	 */
	protected List<ArquivoAssinatura> listaArquivoAssinar;
	/**
	 * Fills the applet area and starts the whole signing flow when clicked.
	 */
	protected JButton assinaButton;

	@Override
	public void init() {
		// The "mode" parameter goes through ModeEnum.getByOrdinal and is stored in the shared
		// context. Every later ModeEnum branch reads it from there.
		ApplicationContext.getInstance().setMode(ModeEnum.getByOrdinal(getParameter("mode")));
		log.debug("mode informado:"+ApplicationContext.getInstance().getMode());
		setupLookAndFeel();
		setupBackground();
		setupBotaoInserir();
	}

	/**
	 * A failure here only prints the stack trace, and the applet keeps the default look.
	 */
	protected void setupLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Parses the fixed constant, so the declared NumberFormatException does not occur with the
	 * shown value.
	 */
	protected void setupBackground() throws NumberFormatException {
		String corS = COR_DE_FUNDO_DEFAULT;
		StringTokenizer st = new StringTokenizer(corS, "-");
		Color cor = new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		setBackground(cor);
	}

	/**
	 * The caption is the rotuloButao parameter when present, otherwise "Inserir". The button is
	 * placed at 0,0 with the applet's size at init time, under a null layout. It therefore covers
	 * the applet area but does not follow later resizes.
	 */
	protected void setupBotaoInserir() {
		String signButtonCaption = ROTULO_BOTAO_DEFAULT;
		if (getParameter("rotuloButao") != null) {
			signButtonCaption = getParameter("rotuloButao");
		}
		assinaButton = new JButton(signButtonCaption);
		assinaButton.setLocation(0, 0);
		Dimension appletSize = this.getSize();
		assinaButton.setSize(appletSize);
		assinaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				assinaArquivoSelecionado();
			}
		});
		this.setLayout(null);
		this.add(assinaButton);
	}

	/**
	 * Called on each click. It prepares the context, runs the dialog, then sends the files to the
	 * page and triggers the page's processing.
	 */
	protected void assinaArquivoSelecionado() {
			
			if (!configuraAmbiente()) {
				return;
			} 

		DialogoPrincipal dialogoPrincipal = new DialogoPrincipal();

		// Runs after configuraAmbiente has reset the closed flag and, in editor mode, has added
		// the text to the list.
		dialogoPrincipal.run();
		
		// A closed context skips all sending. configuraAmbiente sets this state when the page
		// reports missing required fields.
		if (!ApplicationContext.getInstance().isClosed()) {
			try {
				listaArquivoAssinar = ApplicationContext.getInstance().getListaArquivoAssinar();
				
				// Sends only when the list holds between one and quantidadeMaximaPermitida files.
				// With a limit of 5, six files are neither sent nor cleared, and no message is
				// shown.
				if (listaArquivoAssinar != null && !listaArquivoAssinar.isEmpty() && listaArquivoAssinar.size() <= ApplicationContext.getInstance().getQuantidadeMaximaPermitida()) {
					retornaDadosHTML();
					
					// Cleared after sending and before processar_arquivos, so the next click
					// starts from an empty list.
					ApplicationContext.getInstance().getListaArquivoAssinar().clear();
	
					if (!ApplicationContext.getInstance().isTesteApplet()) {
						JSObject.getWindow(this).eval("processar_arquivos();");
					}
				}
			} catch (SecurityException se) {
				MensagemDialog.erro("Não foi possível acessar o sistema de arquivo local.\nEste applet precisa ser iniciado com as permissões de segurança ativadas.\nÉ necessário aceitar e confiar neste applet quando perguntado.", se);
			} catch (JSException jse) {
				MensagemDialog.erro("Erro ao acessar os campos do formulário\n HTML. Observe os campos do formulário." , jse);
			} catch (Exception e) {
				MensagemDialog.erro("Erro inesperado: Exception " + e.getMessage(), e);
				// Nothing more goes to the page, and the next click starts from an empty list.
				ApplicationContext.getInstance().getListaArquivoAssinar().clear();
			}
		}
		// Runs after either branch, so the dialog is released even when nothing was sent.
		dialogoPrincipal.invalidate();
		dialogoPrincipal.dispose();
	}

	/**
	 * Copies each optional applet parameter into the context. An absent parameter leaves the value
	 * from earlier clicks. A non-numeric limit makes parseInt or parseLong throw
	 * NumberFormatException, which is not caught in assinaArquivoSelecionado and leaves the click
	 * handler.
	 */
	protected boolean configuraAmbiente() throws JSException {
		
		System.setProperty("line.separator", "\r\n");
		
		if (getParameter("somenteCertA3") != null) {
			ApplicationContext.getInstance().setSomenteCertA3(Boolean.parseBoolean(getParameter("somenteCertA3")));
		}
		if (getParameter("assinaturaUnica") != null) {
			ApplicationContext.getInstance().setAssinaturaUnica(Boolean.parseBoolean(getParameter("assinaturaUnica")));
		}
		if (getParameter("tamanhoMaximoPermitido") != null) {
			ApplicationContext.getInstance().setTamanhoMaximoPermitido(Integer.parseInt(getParameter("tamanhoMaximoPermitido")));
		}
		if (getParameter("tamanhoMaximoPorTransmissao") != null) {
			ApplicationContext.getInstance().setTamanhoMaximoPorTransmissao(Integer.parseInt(getParameter("tamanhoMaximoPorTransmissao")));
		}
		if (getParameter("quantidadeMaximaPermitida") != null) {
			ApplicationContext.getInstance().setQuantidadeMaximaPermitida(Integer.parseInt(getParameter("quantidadeMaximaPermitida")));
		}
		if (getParameter("acrescimoHeaderAssinatura") != null) {
			ApplicationContext.getInstance().setAcrescimoHeaderAssinatura(Long.parseLong(getParameter("acrescimoHeaderAssinatura")));
		}
		if (getParameter("urlRetorno") != null) {
			ApplicationContext.getInstance().setUrlRetorno(getParameter("urlRetorno"));
		}
		if (getParameter("testeApplet")  != null) {
			ApplicationContext.getInstance().setTesteApplet(Boolean.parseBoolean(getParameter("testeApplet")));
		}
		
		// Reset on every click, so a closed state from an earlier click does not block this one.
		ApplicationContext.getInstance().setClosed(false);
		
		if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD) || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
			
			// In the file modes, files left over from an earlier click are dropped before the
			// dialog runs.
			if (ApplicationContext.getInstance().getListaArquivoAssinar() != null) {
				ApplicationContext.getInstance().getListaArquivoAssinar().clear();
			}
				
			if (!ApplicationContext.getInstance().isTesteApplet()) {
				
				// The page must answer with a Boolean. A null or other type fails the cast or
				// unboxing. When the answer is false, the page is asked to warn the user and the
				// context is marked closed, which stops sending after the dialog.
				Object obj = JSObject.getWindow(this).eval("validar_campos_obrigatorios_applet();");
				
				if (!(Boolean) obj) {
					JSObject.getWindow(this).eval("avisar_campos_obrigatorios_applet();");
					ApplicationContext.getInstance().setCamposPreenchidos(true);
					ApplicationContext.getInstance().setClosed(true);
				}
			}
		} else if (ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
				
				String textoAssinar;

				if (!ApplicationContext.getInstance().isTesteApplet()) {
					textoAssinar = (String) JSObject.getWindow(this).eval("get_texto_editor();");
				} else {
					// Test mode takes the text from the testeTexto parameter, or "Teste" when that
					// parameter is absent.
					textoAssinar = getParameter("testeTexto") == null ? "Teste" : getParameter("testeTexto");
				}
				
				// getBytes uses the platform default charset. The text becomes one list entry
				// named "online.html".
				ArquivoAssinatura arq = new ArquivoAssinatura(textoAssinar.getBytes(), "online.html");
				
				ApplicationContext.getInstance().adicionaArquivoAssinatura(arq);
			
		}
		
		return true;

	}

	/**
	 * Sends every file in the list to the page in order. In editor mode, the signature and chain
	 * for each keyring go first.
	 */
	protected void retornaDadosHTML() throws JSException {
		
		ApplicationContext ctx = ApplicationContext.getInstance();
		listaArquivoAssinar = ctx.getListaArquivoAssinar();
		
		int indice = 0;
		
		if (listaArquivoAssinar != null && !listaArquivoAssinar.isEmpty()) {
			
			for (ArquivoAssinatura arquivoAssinatura : listaArquivoAssinar) {
				
				String nomeArquivo = arquivoAssinatura.getNomeArquivoOriginal();
				byte[] arquivoBinario = null;
				
				// EXTERNO and DEFAULT send the signed content. DOWNLOAD and EDITOR_TEXTO send the
				// original bytes.
				if(ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
					arquivoBinario = arquivoAssinatura.getArquivoAssinado();	
				} else if(ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT)) {
					arquivoBinario = arquivoAssinatura.getArquivoAssinado();
				} else if(ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
					arquivoBinario = arquivoAssinatura.getDocumentoOriginal();
				} else if(ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
					arquivoBinario = arquivoAssinatura.getDocumentoOriginal();
				}
				
				// The page receives base64 text rather than raw bytes.
				String arquivo = EncodingUtil.base64Encode(arquivoBinario);

				if (ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
					Set<Chaveiro> listaChaveiro = arquivoAssinatura.getListaChaveiro();
					// Each keyring's signature and chain go to the page before the document
					// itself. A failure stops the sending, so the document never goes unsigned, and
					// reaches assinaArquivoSelecionado, which tells the user.
					for (Chaveiro chaveiro : listaChaveiro) {
						try {
							// The chain is built from the keyring's certificate chain merged with
							// its issuer.
							String certificationChain = arquivoAssinatura.generateCertificationChain(chaveiro.mergeCadeiaCertificadoComEmissor());
							String signature = arquivoAssinatura.generateSignature(chaveiro.getChavePrivada(),
									arquivoAssinatura.getDocumentoOriginal());
							// A null signature stops the whole send, in the same way as a key
							// failure.
							if (signature == null) {
								throw new IllegalStateException("Não foi possível assinar o texto com o certificado escolhido.");
							}
							if (!ApplicationContext.getInstance().isTesteApplet()) {
								JSObject.getWindow(this).call("envio_arquivos_bloquiar",
										new Object[] { signature, certificationChain });
							}
						} catch (KeyStoreException kse) {
							// These three key errors become IllegalStateException with one shared
							// message, which assinaArquivoSelecionado shows through its generic
							// catch.
							log.debug("KeyStoreException");
							throw new IllegalStateException("Não foi possível ler a chave privada do certificado.", kse);
						} catch (UnrecoverableKeyException uke) {
							log.debug("UnrecoverableKeyException");
							throw new IllegalStateException("Não foi possível ler a chave privada do certificado.", uke);
						} catch (NoSuchAlgorithmException nsae) {
							log.debug("NoSuchAlgorithmException");
							throw new IllegalStateException("Não foi possível ler a chave privada do certificado.", nsae);
						} catch (Exception e) {
							// Any other failure is logged and rethrown unchanged.
							log.error(e);	
							throw e;
						}
					}
				}
				
				// indice counts files from 0, so the page can tell them apart: the second file is
				// sent with indice 1.
				quebrarEnviar(indice, arquivo, nomeArquivo);
				
				indice++;
			}
		}
	}
	
	/**
	 * Hands one base64 file to the page. contaParte stays 0, so each file goes out in a single
	 * call as part 0.
	 */
	protected void quebrarEnviar(int indice, String arquivo, String nomeArquivo) {
		
		if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
			// Only DEFAULT and EXTERNO names pass through FileUtil.acrescentarExtensaoNomeArquivo.
			// DOWNLOAD names are sent as they are.
			nomeArquivo = FileUtil.acrescentarExtensaoNomeArquivo(nomeArquivo);
		}
		
		int contaParte = 0;
			
		if (ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
		
			if (!ApplicationContext.getInstance().isTesteApplet()) {
				// Editor mode sends no file name. For example, text signed by one keyring arrives
				// as (0, 0, base64).
				JSObject.getWindow(this).call("enviar_arquivos_assinados_parcial", new Object[] { indice, contaParte, arquivo });
			}
			
		} else if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD) || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
			
			if (!ApplicationContext.getInstance().isTesteApplet()) { 
				// For two files in DEFAULT mode, the page gets (0, 0, base64, name) and then (1,
				// 0, base64, name).
				JSObject.getWindow(this).call("enviar_arquivos_assinados_nomeados", new Object[] { indice, contaParte, arquivo, nomeArquivo });
			}
			
		}
	}
}
