/*
 * Holds the Swing components of the signing window in one shared instance and runs the checks and
 * signing steps over the chosen files. GUI code registers fields, lists and panels through the
 * setters. The validation and signing methods then read those components, along with the mode,
 * limits and certificate type from ApplicationContext. preencheListaArquivo runs
 * validarArquivosAssinar first and only then gives each file a Chaveiro. assinaListaArquivo then
 * signs the ArquivoAssinatura list that ApplicationContext keeps. That list is the shared state,
 * and several failure paths replace it with an empty list.
 */
package br.jus.cnj.projudi.gui.common.vo;

import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA1;
import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA3;
import br.jus.cnj.projudi.gui.common.container.ArquivoAssinarPanel;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;
import br.jus.cnj.projudi.util.FileUtil;
import br.jus.cnj.projudi.util.MensagemDialog;

import java.awt.Container;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

public class ComponentesAssinador {

    private JDialog janelaPrincipal;

    private Container contentPaneRaiz;

    private JRootPane rootPaneRaiz;

    private ArquivoAssinarPanel arquivoAssinarPanel;

    /** Campo de entrada do caminho e nome do arquivo do certificado digital */
    private JTextField caminhoArquivoCertificado;

    /**
     * Holds whatever path was last passed to setCaminhoPasta and is returned by getCaminhoPasta.
     * It is null until that setter is called.
     */
    private String ultimoArquivoAssinado = null;

    /** Campo de entrada do caminho e nome do arquivo da biblioteca DLL */
    private JTextField caminhoArquivoBiblioteca;

    /** Painel do campo de senha do certificado digital */
    private JPanel panelSenhaCertificado;

    private JPasswordField senhaCertificado;

    private JComboBox aliasCertificado;

    /** Componente que armazena os arquivos a serem carregados */
    private JList listaArquivoAssinar;

    /**
     * Created on the first getInstance call and shared after that, so components set by one panel
     * are seen by every later caller.
     */
    private static ComponentesAssinador instancia;

    /**
     * Reassigned from the ApplicationContext list each time preencheListaArquivo or
     * assinaListaArquivo runs.
     */
    protected List<ArquivoAssinatura> arquivoAssinaturas;

    private CertificadoPanelA1 a1;

    private CertificadoPanelA3 a3;

    public static ComponentesAssinador getInstance() {
    	if(instancia == null){
    		instancia = new ComponentesAssinador();
    	}
        return instancia;
    }

    public JPanel getPanelSenhaCertificado() {
	return panelSenhaCertificado;
    }

    public void setPanelSenhaCertificado(JPanel panelSenhaCertificado) {
	this.panelSenhaCertificado = panelSenhaCertificado;
    }

    public void setAliasCertificado(JComboBox aliasCertificado) {
	this.aliasCertificado = aliasCertificado;
    }

    /**
     * Casts the selected combo item to String, so it throws if nothing is selected. The result is
     * a char array because the A3 Chaveiro constructor takes the alias in that form.
     */
    public char[] getAliasCertificado() {
	return ((String) aliasCertificado.getModel().getSelectedItem())
		.toCharArray();
    }

    /**
     * Returns null only when no password field was registered. An empty field gives an empty
     * string, which validarArquivosAssinar treats the same as null.
     */
    public String getSenhaCertificado() {
	if (senhaCertificado != null) {
	    return new String(senhaCertificado.getPassword());
	} else {
	    return null;
	}
    }

    /**
     * Método de captura do componente senha do certificado digital
     * 
     * @return JPasswordField com a senha do certificado
     */

    public JPasswordField getSenhaCertificadoComponente() {
	return senhaCertificado;
    }

    /**
     * Método de captura do caminho e nome do arquivo da biblioteca DLL do
     * certificado digital
     * 
     * @return String com o caminho e nome do arquivo
     */

    public String getCaminhoArquivoBiblioteca() {
	if (caminhoArquivoBiblioteca != null)
	    return caminhoArquivoBiblioteca.getText();
	else {
	    return null;
	}
    }

    /**
     * Método de captura do caminho e nome do arquivo do certificado digital
     * 
     * @return String com o caminho e nome do arquivo
     */

    public String getCaminhoArquivoCertificado() {
	if (caminhoArquivoCertificado != null)
	    return caminhoArquivoCertificado.getText();
	else {
	    return null;
	}
    }

    public String getCaminhoPasta() {
	return ultimoArquivoAssinado;
    }

    public Container getContentPaneRaiz() {
	return contentPaneRaiz;
    }

    public void setContentPaneRaiz(Container contentPaneRaiz) {
	this.contentPaneRaiz = contentPaneRaiz;
    }

    public JRootPane getRootPaneRaiz() {
	return rootPaneRaiz;
    }

    public void setRootPaneRaiz(JRootPane rootPaneRaiz) {
	this.rootPaneRaiz = rootPaneRaiz;
    }

    public ArquivoAssinarPanel getArquivoAssinarPanel() {
	return arquivoAssinarPanel;
    }

    public void setArquivoAssinarPanel(ArquivoAssinarPanel arquivoAssinarPanel) {
	this.arquivoAssinarPanel = arquivoAssinarPanel;
    }

    public JDialog getJanelaPrincipal() {
	return janelaPrincipal;
    }

    public void setJanelaPrincipal(JDialog janelaPrincipal) {
	this.janelaPrincipal = janelaPrincipal;
    }

    public void setArquivoCertificado(JTextField arquivoCertificado) {
	this.caminhoArquivoCertificado = arquivoCertificado;
    }

    public void setCaminhoPasta(String caminhoPasta) {
	this.ultimoArquivoAssinado = caminhoPasta;
    }

    /**
     * Método de configuração do campo de entrada do caminho e nome do arquivo
     * da biblioteca DLL do certificado digital
     * 
     * @param arquivoBiblioteca
     */

    public void setArquivoBiblioteca(JTextField arquivoBiblioteca) {
	this.caminhoArquivoBiblioteca = arquivoBiblioteca;
    }

    /**
     * Método de configuração do campo de entrada da senha do certificado
     * digital
     * 
     * @param senhaCertificado
     */

    public void setSenhaCertificado(JPasswordField senhaCertificado) {
	this.senhaCertificado = senhaCertificado;
    }

    public JList getListaArquivoAssinar() {
	return listaArquivoAssinar;
    }

    public void setListaArquivoAssinar(JList listaArquivoAssinar) {
	this.listaArquivoAssinar = listaArquivoAssinar;
    }

    /**
     * Reads the static combo of CertificadoPanelA3 rather than the aliasCertificado field.
     * validarArquivosAssinar compares this index with 0.
     */
    public int getAliasSelecionado() {
	return CertificadoPanelA3.jComboBoxAlias.getSelectedIndex();
    }

    public CertificadoPanelA1 getA1() {
	return a1;
    }

    public void setA1(CertificadoPanelA1 a1) {
	this.a1 = a1;
    }

    public CertificadoPanelA3 getA3() {
	return a3;
    }

    public void setA3(CertificadoPanelA3 a3) {
	this.a3 = a3;
    }

    // / Validações.
    
    /**
	 * Valida se a quantidade de arquivos esta dentro do "maximo" permitido
	 * 
	 * @param modeloListaArquivo
	 * @param erroMessage
	 * @return Mensagem de erro se for o caso
	 */
	private String validarQuantidadeTotal(ListModel modeloListaArquivo,
			String erroMessage) {
		
		int qtdArquivos = modeloListaArquivo.getSize();
		int maximo = ApplicationContext.getInstance()
				.getQuantidadeMaximaPermitida();
		
		// A configured maximum of 0 means no limit. For example, with a maximum of 10 and 13
		// listed files, the message asks to remove 3 files.
		if(maximo != 0 && qtdArquivos > maximo){
			erroMessage += "A quantidade não pode ser superior a "+maximo+" arquivos.\n";
			erroMessage += "Retire "+(qtdArquivos - maximo)+" arquivo(s) da listagem.\n";
		}
		return erroMessage;
	}

    
    
    /**
	 * Valida se o tamanho maximo dos arquivos não é ultrapassado
	 * 
	 * @param modeloListaArquivo
	 * @param erroMessage
	 * @return Mensagem de erro se for o caso
	 */
	private String validarTamanhoTotal(ListModel modeloListaArquivo,
			String erroMessage) {
		
		int qtdArquivo = modeloListaArquivo.getSize();
		String caminhoArquivoAtual;
		long maximoTodosArquivos = ApplicationContext.getInstance().getTamanhoMaximoPorTransmissao();
		long tamanhoTodosArquivos = 0;
		
		for (int idx = 0; idx < qtdArquivo; idx++) {
			caminhoArquivoAtual = (String) modeloListaArquivo.getElementAt(idx);
			// The per-file limit is read again for each file. It grows by the signature header
			// allowance when the file is .p7s or the mode is DOWNLOAD. For example, a limit of
			// 1000 plus 50 gives 1050 bytes.
			long delimitador = ApplicationContext.getInstance().getTamanhoMaximoPermitido();
			if (FileUtil.getExtensaoNomeArquivo(caminhoArquivoAtual).equalsIgnoreCase(
					"p7s") || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
				delimitador += ApplicationContext.getInstance()
						.getAcrescimoHeaderAssinatura();
			}
			File arquivo = new File(caminhoArquivoAtual);
		
			long tamanhoArquivo = arquivo.length();
			long numeroPartes = (tamanhoArquivo / delimitador);
			
			// Stops at the first file over the limit, so the total below only counts the files
			// checked before it.
			if ((tamanhoArquivo > delimitador) || numeroPartes > 1.0) {
				erroMessage += "O tamanho do arquivo não pode ser superior a ("
						+ delimitador + " Bytes).\n";
				erroMessage += "Retire o arquivo: " + FileUtil
						.retirarCaminhoNomeArquivo(caminhoArquivoAtual)
						+ " da listagem.\n";
				break;
			}
			tamanhoTodosArquivos +=tamanhoArquivo;
		}
		
		// A total limit of 0 disables this check. The limit is shown in whole megabytes by integer
		// division, so 20971520 bytes prints as 20MB.
		if(maximoTodosArquivos != 0 && tamanhoTodosArquivos > maximoTodosArquivos){
			erroMessage += "A soma de todos os arquivos não pode ser superior a (" + maximoTodosArquivos / 1048576 + "MB).\n";
			erroMessage += "Retire alguns arquivos da listagem.\n";
		}
		
		return erroMessage;
	}
    
    // Valida se a extensão de cada arquivo está entre as permitidas para o modo atual
	private String validarContentType(ListModel modeloListaArquivo,
			String erroMessage) {

		// The allowed extensions depend on the current mode, and a null array means any extension
		// is accepted.
		String[] extensoes = ApplicationContext.getInstance()
				.getExtensoesPermitidas(ApplicationContext.getInstance().getMode());
		
		// Se o modo for ilimitado, não  validar
		if(extensoes != null){
			
			int qtdArquivo = modeloListaArquivo.getSize();
			String caminhoArquivoAtual;
			for (int idx = 0; idx < qtdArquivo; idx++) {
				caminhoArquivoAtual = (String) modeloListaArquivo.getElementAt(idx);
				// The extension is the text after the last dot, compared trimmed and ignoring
				// case. For example, "peticao.final.PDF" gives "PDF", which matches "pdf". A path
				// without a dot is compared as a whole.
				String[] token = caminhoArquivoAtual.split("[.]");
				String extensao = token[token.length - 1];
				boolean contem = false;
				for (int i = 0; i < extensoes.length; i++) {
					if (extensao.trim().equalsIgnoreCase(extensoes[i].trim())) {
						contem = true;
						break;
					}
				}
				if (!contem) {
					// Unlike the size checks, this keeps going and adds one message for each
					// unsupported file.
					erroMessage += "O arquivo: "
							+ FileUtil
									.retirarCaminhoNomeArquivo(caminhoArquivoAtual)
							+ " nao eh suportado, os tipos suportados sao: "
							+ Arrays.toString(extensoes) + ".\n";
				}
			}
			return erroMessage;
		} else {
			return erroMessage;
		}
	}

    private String validarTamanhoArquivo(ListModel modeloListaArquivo,
    	String erroMessage) {
	    int qtdArquivo = modeloListaArquivo.getSize();
	    String caminhoArquivoAtual;
	    for (int idx = 0; idx < qtdArquivo; idx++) {
			caminhoArquivoAtual = (String) modeloListaArquivo.getElementAt(idx);
			long delimitador = ApplicationContext.getInstance().getTamanhoMaximoPermitido();
			if (FileUtil.getExtensaoNomeArquivo(caminhoArquivoAtual).equalsIgnoreCase(
					".p7s") || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
				delimitador += ApplicationContext.getInstance()
						.getAcrescimoHeaderAssinatura();
			}
	
			File arquivoNaoAssinado = new File(caminhoArquivoAtual);
			// The size here comes from reading the whole file into memory, not from File.length.
			// Like the total check, it stops at the first oversize file.
			byte[] arquivoBinario = FileUtil.abreArquivo(arquivoNaoAssinado);
			long tamanho = arquivoBinario.length;
			long numeroPartes = (tamanho / delimitador);
			
			
			if ((tamanho > delimitador) || numeroPartes > 1.0) {
				erroMessage += "O tamanho do arquivo não pode ser superior a ("
						+ delimitador + " Bytes).\n";
				erroMessage += "Divida o arquivo: " + FileUtil
						.retirarCaminhoNomeArquivo(caminhoArquivoAtual)
						+ " em mais partes.\n";
				break;
		    }
	    }
	    return erroMessage;
	}

    // / Métodos.

    public boolean preencheListaArquivo() {
        // Files are loaded and given keys only when validation passes. Otherwise the false result
        // is returned as is.
        boolean validarArquivosAssinados = validarArquivosAssinar();
    	if (validarArquivosAssinados) {
		    if(ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) ||
		    		ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD) ||
		    		ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)){
		    	JList listaArquivo = getListaArquivoAssinar();
				ListModel modeloListaArquivo = listaArquivo.getModel();
				try {
	
				    int qtdArquivo = modeloListaArquivo.getSize();
				    String caminhoArquivoAtual;
				    for (int idx = 0; idx < qtdArquivo; idx++) {
						caminhoArquivoAtual = (String) modeloListaArquivo.getElementAt(idx);
						ArquivoAssinatura arq = null;
						// A path already in the ApplicationContext list keeps its existing
						// ArquivoAssinatura and the keys already attached to it. Only new paths
						// get a fresh entry.
						if (ApplicationContext.getInstance().listaArquivoAssinarContem(caminhoArquivoAtual)) {
							arq = ApplicationContext.getInstance().listaArquivoAssinarGetValue(caminhoArquivoAtual);
						} else {
						    arq = new ArquivoAssinatura(caminhoArquivoAtual);
						    ApplicationContext.getInstance().adicionaArquivoAssinatura(arq);
						}
				    }
				} catch (Exception e) {
				    MensagemDialog.erro(
					    "Nenhum Arquivo foi carregado.", e);
				    return false;
				}
		    }
		    if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) ||
		    		ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO) ||
		    		ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
				try {
					// DOWNLOAD mode stops after loading the files. Keys are attached only in the
					// modes that sign here.
					arquivoAssinaturas = ApplicationContext.getInstance()
						    .getListaArquivoAssinar();
					Chaveiro chaveiro = null;
				    for (ArquivoAssinatura arquivoAssinatura : arquivoAssinaturas) {
					    if (ApplicationContext.getInstance()
						    .getTipoCertificado().equals(TipoCertificadoEnum.CERTIFICADO_A1)) {
						// A new Chaveiro is built for every file. A1 uses the certificate file
						// path and password, and A3 uses the selected alias and password.
						chaveiro = new Chaveiro(getCaminhoArquivoCertificado(), getSenhaCertificado());
					    } else if (ApplicationContext
						    .getInstance().getTipoCertificado().equals(TipoCertificadoEnum.CERTIFICADO_A3)) {
						chaveiro = new Chaveiro(getAliasCertificado(), getSenhaCertificado());
					    }
					    // The key is added only if the file is neither already signed by it nor
					    // already holding it. Otherwise the file's current Chaveiro is set to null
					    // so it is not signed again.
					    if (!arquivoAssinatura.checkJaAssinado(chaveiro) && !arquivoAssinatura.jaContemAssinatura(chaveiro)) {
						arquivoAssinatura.adicionaChaveiro(chaveiro);
					    } else {
						arquivoAssinatura.setChaveiro(null);
					    }
				    }
				    // Adding or removing files is locked once keys are attached, so the list and
				    // its keys stay in step.
				    ArquivoAssinarPanel.bloquearBotaoAdicionarRemover();
				} catch (GeneralSecurityException e) {
				    MensagemDialog.erro(
					    "Não foi possível abrir o arquivo de certificado.", e);
				    //Vai limpar os arquivos
				    ApplicationContext.getInstance().setListaArquivoAssinar(new ArrayList<ArquivoAssinatura>());
				    return false;
				}
		    }
		}
        return validarArquivosAssinados;
    }

    public boolean validarJanelaPrincipal() {
	
    	if (ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO) ||
    			ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT)) {
	    
		// DEFAULT and EXTERNO require at least one chosen file, and every file in the context list
		// must have a key attached.
		if (!getArquivoAssinarPanel().existemArquivosEscolhidos()) {
		    MensagemDialog
			    .erro("Nenhum Arquivo foi selecionado.");
		    //verificar se será preciso limpar a lista de arquivos.
		    return false;
		}
		
		if(existemArquivosNaoAssinados()) {
			MensagemDialog
			    .erro("Os Arquivos selecionados devem ser assinados.");
			return false;
		}
	    
    	} else if(ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
    		if (!getArquivoAssinarPanel().existemArquivosEscolhidos()) {
			    MensagemDialog.erro("Nenhum Arquivo foi selecionado.");
			    //verificar se será preciso limpar a lista de arquivos.
			    return false;
			}
    		// In DOWNLOAD the window itself loads the files. preencheListaArquivo may already have
    		// shown its own error dialog before this one.
    		if(!preencheListaArquivo()){
    			MensagemDialog.erro("Nenhum Arquivo foi carregado.");
    		    return false;
    		}
    	} else if(ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)){
            if (existemArquivosNaoAssinados()) {
            	MensagemDialog
        				.erro("O Arquivo deve ser assinado.");
            	//verificar se será preciso limpar a lista de arquivos.
        		return false;
            }
            // The editor's temporary directory is deleted only after the signing check passes. A
            // mode not handled above fails the check.
            FileUtil.apagarDiretorio(new File(FileUtil.DIRETORIO_ETCESP_TEMP));
    	} else {
    		return false;
    	}
	
	return true;
    }

    public void esconderJanelaPrincipal() {
        getJanelaPrincipal().setVisible(false);
    }

    public boolean assinaListaArquivo() {
		boolean assinarListaArquivo = true;
		arquivoAssinaturas = ApplicationContext.getInstance().getListaArquivoAssinar();
		
	    for (ArquivoAssinatura arquivoAssinatura : arquivoAssinaturas) {
			try {
				// Each file is signed according to the mode. DEFAULT and EXTERNO call
				// generateArquivoAssinar. EDITOR_TEXTO builds the certificate chain from its
				// Chaveiro and signs the original document with its private key. DOWNLOAD does
				// nothing here.
				if(ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)){
					arquivoAssinatura.generateArquivoAssinar();
				} else if(ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT)){
					arquivoAssinatura.generateArquivoAssinar();
				} else if(ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)){
					arquivoAssinatura.generateCertificationChain(arquivoAssinatura.getChaveiro().mergeCadeiaCertificadoComEmissor());
					arquivoAssinatura.generateSignature(arquivoAssinatura.getChaveiro().getChavePrivada(), arquivoAssinatura.getDocumentoOriginal());
				}
			} catch (GeneralSecurityException e) {
			    assinarListaArquivo = false;
			    MensagemDialog
				    .erro(
					    "Não foi possível acessar o sistema de arquivo local.\n"
						    + "Este applet precisa ser iniciado com as permissões de segurança ativadas.\n"
						    + "É necessário aceitar e confiar neste applet quando perguntado.",
					    e);
			    // The first failure stops the loop, and the matching message is shown once.
			    break;
			} catch (SecurityException e) {
			    assinarListaArquivo = false;
			    MensagemDialog
				    .erro(
					    "Não foi possível acessar o sistema de arquivo local.\n"
						    + "Este applet precisa ser iniciado com as permissões de segurança ativadas.\n"
						    + "É necessário aceitar e confiar neste applet quando perguntado.",
					    e);
			    break;
			} catch (IllegalArgumentException e) {
			    assinarListaArquivo = false;
			    MensagemDialog.erro("Erro ao adicionar o provider SunMSCAPI.", e);
			    break;
			} catch (Exception e) {
			    assinarListaArquivo = false;
			    MensagemDialog.erro("Erro inesperado: Exception ", e);
			    break;
			} finally {
			    // This runs after every file, but it only clears the ApplicationContext list once
			    // a failure has set the flag to false, so no partly signed list is kept.
			    if (!assinarListaArquivo) {
				ApplicationContext.getInstance().setListaArquivoAssinar(new ArrayList<ArquivoAssinatura>());
			    }
			}
	    }
	    // The success message, which invites co-signing with another certificate, is skipped when
	    // only one signature is allowed.
	    if (assinarListaArquivo
		    && !ApplicationContext.getInstance().isAssinaturaUnica()) {
		MensagemDialog
			.sucesso("Arquivo assinado com sucesso.\nPara finalizar clique em \"Concluir\" ou se desejar co-assinar o \n"
				+ "arquivo selecione outro certificado em arquivo ou \"Token/SmartCard\".");
	    }
	    return assinarListaArquivo;
	}

	public boolean existemArquivosNaoAssinados() {
		List<ArquivoAssinatura> lista = ApplicationContext.getInstance().getListaArquivoAssinar();
		
		// A null or empty list counts as unsigned. Otherwise the result is true as soon as one
		// file has no keys attached. For example, with three files where the second has an empty
		// key list, it returns true.
		if (lista != null && !lista.isEmpty()) {
			for (ArquivoAssinatura arq : lista) {
			    if (arq.getListaChaveiro() == null
				    || arq.getListaChaveiro().isEmpty()) {
			    	return true;
			    }
			}
			return false;
		}
		return true;
	}

    public boolean validarArquivosAssinar() {
	String erroMessage = "";
	// EDITOR_TEXTO skips all checks on the file list. Each later check runs only while no error
	// has been collected, so at most one group of file errors is reported.
	if(ApplicationContext.getInstance().getMode()!=ModeEnum.EDITOR_TEXTO){
    	JList listaArquivo = getListaArquivoAssinar();
        ListModel modeloListaArquivo = listaArquivo.getModel();
        if (listaArquivo == null || modeloListaArquivo.getSize() <= 0) {
    	    erroMessage += "Nenhum Arquivo foi selecionado.\n";
        }
        if (erroMessage.equals("")) {
    	    erroMessage += validarContentType(modeloListaArquivo,
    		    erroMessage);
        }

        // EXTERNO checks only the extensions and skips the per-file size, file count and total
        // size limits.
        if (ApplicationContext.getInstance().getMode()!=ModeEnum.EXTERNO) {
	        if (erroMessage.equals("")) {
	            erroMessage += validarTamanhoArquivo(modeloListaArquivo, erroMessage);
	        }
	        if (erroMessage.equals("")) {
		    erroMessage += validarQuantidadeTotal(modeloListaArquivo, erroMessage);
	        }
	        if (erroMessage.equals("")) {
		    erroMessage += validarTamanhoTotal(modeloListaArquivo, erroMessage);
	        }
        }
	}
	// DOWNLOAD skips the certificate checks entirely, since no signing key is used in that mode.
	if (erroMessage.equals("") && ApplicationContext.getInstance().getMode()!=ModeEnum.DOWNLOAD) {
	
	    if (ApplicationContext.getInstance().getTipoCertificado().equals(TipoCertificadoEnum.CERTIFICADO_A3)) {
	    	
			// For A3, picking the first alias entry calls habilitaA3 and adds no error, so
			// validation can still succeed.
			if (getAliasSelecionado() == 0) {
			    getA3().habilitaA3();
			} 
			
	    } else if (ApplicationContext.getInstance().getTipoCertificado()
	    		.equals(TipoCertificadoEnum.CERTIFICADO_A1)) {
	    	
	    	
			String senha = getSenhaCertificado();
			if (senha == null || senha.equals("")) {
			    erroMessage += "O campo de senha deve ser preenchido.\n";
			}
			if (erroMessage.equals("")) {
			    try {
				Chaveiro chaveiro = new Chaveiro(
					getCaminhoArquivoCertificado(),
					getSenhaCertificado());
				
				
				// All three checks must pass. Any failed check, or a GeneralSecurityException
				// while opening the certificate, gives the same wrong-password message.
				if (chaveiro.validaCadeiaCertificado()
				    && chaveiro.validaChavePrivada()
				    && chaveiro.validaEmissor()) {
				} else {
				    erroMessage += "O campo de senha deve ser preenchido com a senha correta.\n";
				}
			    } catch (GeneralSecurityException e) {
				erroMessage += "O campo de senha deve ser preenchido com a senha correta.\n";
			    }
			}
	    }
	}
	
	// Every collected message is shown in one dialog under a single heading, and the method
	// returns false. An empty message is the only way to get true.
	if (erroMessage != null && !erroMessage.equals("")) {
	    erroMessage = "Verifique os seguintes erros:\n" + erroMessage;
	    MensagemDialog.erro(erroMessage);
	} else {
	    return true;
	}
	return false;
    }

    public void senhaCertificadoIsVisible(boolean visible) {
	getSenhaCertificadoComponente().setVisible(visible);
	// Assumes the password panel has a TitledBorder, because the cast fails otherwise. The dialog
	// is packed after the title changes so the window size fits the new text.
	TitledBorder border = (TitledBorder) getPanelSenhaCertificado()
		.getBorder();
	if (visible) {
	    border.setTitle("Digite a senha do seu Certificado e Clique no botão Assinar:");
	} else {
	    border.setTitle("Clique no botão Assinar:");
	}
	getJanelaPrincipal().pack();
	getPanelSenhaCertificado().repaint();
    }

}
