/*
 * Builds the panel for choosing a certificate on a token or smart card. It holds a radio, a combo
 * of aliases from CertificadoUtil, a refresh button, a checkbox that limits the list to ICP-Brasil
 * roots, and a text area with the selected certificate's serial, validity and issuer. Selecting
 * the radio or an alias goes through habilitaA3, which deselects the A1 radio, records the A3 type
 * in ApplicationContext and hands the combo to ComponentesAssinador. Several components are public
 * statics, so a second instance replaces the first one's references. In DOWNLOAD mode init only
 * copies caminhoPasta from configuration.
 */
package br.jus.cnj.projudi.gui.common.certificado;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;
import br.jus.cnj.projudi.gui.common.vo.TipoCertificadoEnum;
import br.jus.cnj.projudi.util.CertificadoUtil;
import br.jus.cnj.projudi.util.ConfiguracaoUtil;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class CertificadoPanelA3 extends JPanel implements ItemListener {
	
	private static final long serialVersionUID = -1079615992060539161L;
	
	public static JTextArea areaTexto;
	public static JCheckBox icpBrasilCheckBox;
	/**
	 * escolha holds one character that is compared with this value: 'v' lists only
	 * ICP-Brasil-rooted certificates, and '-' lists all.
	 */
	private static String ICPBRASIL = "v";
	private static StringBuffer escolha = new StringBuffer(ICPBRASIL);
	private static JLabel icpBrasilLabel;
	public static JRadioButton a3;
	public static JComboBox jComboBoxAlias;
	private JButton jButtonAtualizarAlias;
	private GridBagConstraints gbc = new GridBagConstraints();
	private ComponentesAssinador componentesAssinador = ComponentesAssinador.getInstance();
	private ConfiguracaoUtil configuracaoUtil = ConfiguracaoUtil.getInstance();
	private static ImageIcon icon;	
    /**
     * Red marks a certificate outside its validity period; yellow is the normal background,
     * matching CertificadoPanelA1's field.
     */
    private static Color fundoVermelho = new Color(220, 0 ,0);
    private static Color fundoAmarelo = new Color(255, 255, 204);
	
    static {
    	icon = new ImageIcon(CertificadoPanelA3.class.getResource(
        		"ICP-Brasil.jpg"));
    }
    
	public CertificadoPanelA3 init() {
		if (ApplicationContext.getInstance().getMode() != ModeEnum.DOWNLOAD) {
			
			initComponents();
			
			setPreferredSize(new Dimension(610, 140));
			
			componentesAssinador.setA3(this);
		}
		// Done in every mode, unlike the rest of init.
		componentesAssinador.setCaminhoPasta(configuracaoUtil.getConfiguracao(ConfiguracaoUtil.ULTIMO_ARQUIVO_ASSINADO));
		return this;
	}
	
	private void initComponents() {
		GridBagLayout lm = new GridBagLayout();
		
		setLayout(lm);
		
		gbc.insets = new Insets(0, 0, 5, 0);
		
		configBorder();
		
		initRadioTokenSmartCard();
		
		initJComboBoxAliasTokenSmartCard();
		
		initJButtonAtualizarAlias();
		
		initJCheckBoxICPBrasil();
		
		// Must come after the combo is built, since it reads the combo's selected item.
		initInformacoesAdicionais();
	}
	
	public void habilitaA3(){
		// Needs CertificadoPanelA1.a1 to exist; the two radios are kept exclusive by these
		// listeners rather than a ButtonGroup.
		if (jComboBoxAlias.getModel().getSize() >= 1){ //Verifica se existe alguma opção na lista
		//Seleciona/Habilita a opção do token A3 ao clicar nele ou modificar o alias do dropDown.
		a3.setSelected(true);
		//Desseleciona/Desabilita a opção do arquivo PFX ao ser escolhido um token A3
		CertificadoPanelA1.a1.setSelected(false);		
		ApplicationContext.getInstance().setTipoCertificado(TipoCertificadoEnum.CERTIFICADO_A3);
		// Hands over the combo itself, so the alias read later is whatever is selected at that
		// time.
		componentesAssinador.setAliasCertificado(CertificadoPanelA3.jComboBoxAlias);
		
		componentesAssinador.senhaCertificadoIsVisible(false);
		adicionaInformacoesAdicionais(jComboBoxAlias.getSelectedItem());
		}else{
			// With no alias to use, the A3 radio is cleared and the password field shown; neither
			// the A1 radio nor the recorded type is changed.
			a3.setSelected(false);
			componentesAssinador.senhaCertificadoIsVisible(true);
		}		
	}
	
	private void initRadioTokenSmartCard() {
		// Created selected, and initJButtonAtualizarAlias records the A3 type, so token signing is
		// the starting choice.
		a3 = new JRadioButton("",true);
		
		gbc.insets = new Insets(0, 0, 5, 0);
		
		add(a3, gbc);
		a3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				habilitaA3();
			}
		});
	}

	
	private void initJCheckBoxICPBrasil() {
		icpBrasilCheckBox = new JCheckBox("");
		icpBrasilCheckBox.setMnemonic(KeyEvent.VK_V);
		icpBrasilCheckBox.setSelected(true);
		icpBrasilCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		icpBrasilCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
		icpBrasilCheckBox.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		icpBrasilCheckBox.setToolTipText("Exibir somente Certificados Raiz ICP-Brasil");
		
		// Resets the filter to match the checkbox, which starts selected.
		escolha = new StringBuffer(ICPBRASIL);
		
		icpBrasilLabel = new JLabel();
		icpBrasilLabel.setFont( icpBrasilLabel.getFont().deriveFont(Font.ITALIC) );
		icpBrasilLabel.setIcon(icon);
		icpBrasilLabel.setText("");
		icpBrasilLabel.setToolTipText("Exibir somente Certificados Raiz ICP-Brasil");
		
		gbc.insets = new Insets(0, 0, 5, 0);
		
		add(icpBrasilCheckBox, gbc);
		gbc.insets = new Insets(0, 0, 5, 0);		
		add(icpBrasilLabel, gbc);
		
		icpBrasilCheckBox.addItemListener(this);
	}
	
	/**
	 * Only one filter character exists, so index is always 0. Example: unchecking gives
	 * DESELECTED, escolha becomes "-", it no longer equals "v", and the list is reloaded without
	 * the ICP-Brasil restriction.
	 */
	public void itemStateChanged(ItemEvent e) {
		int index = 0;
		char v = '-';
		Object source = e.getItemSelectable();

		if (source == icpBrasilCheckBox) {
			index = 0;
			v = 'v';
		} 

		if (e.getStateChange() == ItemEvent.DESELECTED) {
			v = '-';
		} 
			
		escolha.setCharAt(index, v);
        updateJComboBoxAlias();
	}
	
	private void initJComboBoxAliasTokenSmartCard() {
		// escolha.toString().equals(ICPBRASIL) turns the filter character into the boolean that
		// CertificadoUtil takes.
		jComboBoxAlias = new JComboBox( CertificadoUtil.listarAliasTokenSmart( escolha.toString().equals(ICPBRASIL), true));
		
		jComboBoxAlias.setPreferredSize(new Dimension(385, 25));
		jComboBoxAlias.setFont(new Font("Tahoma", Font.PLAIN, 12));
		add(jComboBoxAlias, gbc);
		
		jComboBoxAlias.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				habilitaA3();
				
			}
		});
		
	}
	
	
	private void updateJComboBoxAlias() {
		
		// Clears first so the combo holds only the freshly listed aliases; the details area is
		// then redrawn for whichever alias ends up selected.
		jComboBoxAlias.removeAllItems();
		String[] itens = CertificadoUtil.listarAliasTokenSmart( escolha.toString().equals(ICPBRASIL));
		for (int i = 0; i < itens.length; i++) {
			jComboBoxAlias.addItem(itens[i]);
		}
		
		adicionaInformacoesAdicionais(jComboBoxAlias.getSelectedItem());
	}
	
	
	private void initJButtonAtualizarAlias() {
		
		jButtonAtualizarAlias = new JButton("Atualizar");
		jButtonAtualizarAlias.setPreferredSize(new Dimension(80, 25));
		jButtonAtualizarAlias.setFont(new Font("Tahoma", Font.PLAIN, 12));
		add(jButtonAtualizarAlias, gbc);
		
		// Runs during construction, making A3 the recorded type before the user picks anything.
		ApplicationContext.getInstance().setTipoCertificado(TipoCertificadoEnum.CERTIFICADO_A3);
        
		jButtonAtualizarAlias.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Atualiza o Alias ao clicar no botao atualizar.
				updateJComboBoxAlias();
			}
		});
	}
	
	private void configBorder() {
		this.setBorder(
				BorderFactory.createTitledBorder(null, 
						"Ou selecione seu Certificado Digital em Token/SmartCard:",
						TitledBorder.DEFAULT_JUSTIFICATION, 
						TitledBorder.DEFAULT_POSITION,
						new Font("Tahoma", Font.PLAIN, 12),
						new Color(51, 102, 0)));
	}
	
	/**
	 * True only when the details area exists and holds text; the A1 radio empties it, so this then
	 * reports false.
	 */
	public boolean existemInformacoesAdicionais() {
		if (areaTexto != null) {
			if (areaTexto.getDocument().getLength() > 0) {
				return true;
			}
		}
		return false;
	}
	
	private void initInformacoesAdicionais() {
		
		//Painel para os botoes
        JPanel panelBotEscolherArquivo = new JPanel();
        panelBotEscolherArquivo.setLayout(new GridBagLayout());
        // Left on the shared gbc, so each of the two components added next ends its row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

		//TextArea para informacoes adicionais
        areaTexto = new JTextArea(3,3);
        areaTexto.setEditable(false);
        areaTexto.setFont(new Font("Tahoma", Font.PLAIN, 12));

        //ScrollPane da TextArea
        JScrollPane scrollPane = new JScrollPane(areaTexto, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(575, 70));
        scrollPane.setBackground(fundoAmarelo);
        areaTexto.setBackground(fundoAmarelo);

        setLayout(new GridBagLayout());

        add(panelBotEscolherArquivo,gbc);
        add(scrollPane, gbc);
        
        //chamada do método para carregar as informações adicionais
        adicionaInformacoesAdicionais(jComboBoxAlias.getSelectedItem());
	}

	private void adicionaInformacoesAdicionais(Object element){
		// Cleared and reset to yellow first, so an old or red display never survives a change of
		// alias, even when no certificate is found.
		areaTexto.setText("");
		areaTexto.setBackground(fundoAmarelo);
		X509Certificate certificate = CertificadoUtil.getCertificateByAlias((String)element);
		
		if (certificate != null) {
			
			// toString(16) gives lowercase hex with no leading zeros; exibirBytePorByte pads an odd count.
			areaTexto.append("Número de série: " + exibirBytePorByte(certificate.getSerialNumber().toString(16)) + "\n");
			areaTexto.append("Válido de " + formataData(certificate.getNotBefore()) + " até " + formataData(certificate.getNotAfter()) + "\n");
			areaTexto.append("Expedido por: " + certificate.getIssuerDN().toString());
			// Scrolls back to the first line, since the area shows only a few rows.
			areaTexto.setCaretPosition(0);
			//Exibe em vermelho caso o certificado esteja expirado ou o período de validade ainda não tenha iniciado
			Date data = new Date();
			// Example: a certificate whose notAfter has passed makes data.after true and paints
			// the area red; one that is not yet valid does the same through before.
			if(data.before(certificate.getNotBefore()) || data.after(certificate.getNotAfter())){
				areaTexto.setBackground(fundoVermelho);
			}
		}
		
	}
			
	/**
	 * Formats a hex string as upper-case byte pairs joined by colons. Example: "abc" is padded to
	 * "0abc"; with split("") giving one string per character, i takes 0 and 2, which gives
	 * "0A:BC". Any exception returns the padded string.
	 */
	private static String exibirBytePorByte(String hexaString){
		try{
		    String resultado = new String();
		    hexaString = (hexaString.length() % 2 == 1 ? "0" : "") + hexaString;
		    String[] strings = hexaString.split("");
		    for (int i = 0; i < strings.length-1; i++) {
		        resultado += (i == 0 ? "" : ":");
		        String string = strings[i] + strings[i+1];
		        resultado += string.toUpperCase();
		        i++;
		    }
			return resultado;
		} catch (Exception e) {
			return hexaString;
		}
	}
	
	/**
	 * Day/month/four-digit year with 24-hour time in the default time zone; any exception gives an
	 * empty string.
	 */
	private static String formataData(Date data){
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try{
			return formato.format(data);
		} catch (Exception e) {
			return "";
		}
	}
}
