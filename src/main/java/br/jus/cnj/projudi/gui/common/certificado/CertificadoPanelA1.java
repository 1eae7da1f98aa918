/*
 * Builds the panel for choosing a PKCS#12 certificate file: a radio button, a read-only path
 * field, and a Procurar button. The field is filled from the saved configuration or from a file
 * chooser. The field itself is handed to the shared ComponentesAssinador, so whatever path it
 * holds is the one read later. The radio is a public static so CertificadoPanelA3 can clear it;
 * each panel deselects the other's radio by hand and records the chosen type in
 * ApplicationContext. In DOWNLOAD mode init builds nothing and returns an empty panel.
 */
package br.jus.cnj.projudi.gui.common.certificado;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;
import br.jus.cnj.projudi.gui.common.vo.TipoCertificadoEnum;
import br.jus.cnj.projudi.util.ConfiguracaoUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class CertificadoPanelA1 extends JPanel {
	
	private static final long serialVersionUID = -6877019206791993771L;
	
	/**
	 * Shared with CertificadoPanelA3, which deselects it; null until init runs outside DOWNLOAD
	 * mode.
	 */
	public static JRadioButton a1;
	
	/**
	 * One constraints object reused for every add, so a later inset change affects all components
	 * added after it.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();
	
	private JButton botaoProcurarCertificado = new JButton();
	private JTextField textFieldArquivo = new JTextField();
	private ComponentesAssinador componentesAssinador = ComponentesAssinador.getInstance();
	private ConfiguracaoUtil configuracaoUtil = ConfiguracaoUtil.getInstance();
	
	public CertificadoPanelA1 init() {
		
		if (ApplicationContext.getInstance().getMode() != ModeEnum.DOWNLOAD) {
		
			initComponents();
			
			setPreferredSize(new Dimension(610, 70));
			
	        configBotaoProcurarListener();
	        
	        // Restores the last certificate path and the caminhoPasta value from configuration;
	        // nothing in this panel writes a new choice back.
	        textFieldArquivo.setText(configuracaoUtil.getConfiguracao(ConfiguracaoUtil.ARQUIVO_ULTIMO_CERTIFICADO));
	        componentesAssinador.setCaminhoPasta(configuracaoUtil.getConfiguracao(ConfiguracaoUtil.ULTIMO_ARQUIVO_ASSINADO));
	               
	        aposInicializacao();
	        
	        // Registers the panel last, after aposInicializacao has handed over the field.
	        componentesAssinador.setA1(this);
		}
        
		return this;
	}
	
	private void initComponents() {
		
		GridBagLayout lm = new GridBagLayout();
		
		setLayout(lm);
		
		// Zera as margens do componente
		gbc.insets = new Insets(0, 0, 0, 0);
		
		// Configura a Borda que imprime o Titulo do Componente
		configBorder();
		
		// Preparar Radio Button
		initRadioArquivo();
		
		// Preparar JTextField
		initTextFieldArquivoCertificado();

        // Preparar JButton
		initBotaoProcurarCertificado();
	}
	
	// Preparar JTextField
	private void initTextFieldArquivoCertificado() {
		
		textFieldArquivo.setPreferredSize(new Dimension(485, 25));
        textFieldArquivo.setBackground(new Color(255, 255, 204));
        textFieldArquivo.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // Not editable: the path can only come from configuration or from the file chooser.
        textFieldArquivo.setEditable(false);
        textFieldArquivo.setBorder(null);
        add(textFieldArquivo, gbc);
        
	}
	
	// Preparar Botao Procurar
	private void initBotaoProcurarCertificado() {
		
		 	botaoProcurarCertificado.setPreferredSize(new Dimension(85, 25));
	        botaoProcurarCertificado.setText("Procurar");
	        botaoProcurarCertificado.setFont(new Font("Tahoma", Font.PLAIN, 12));
	        add(botaoProcurarCertificado, gbc);
	        
	        // The button has two listeners: this one switches the selection to A1, and the one
	        // from configBotaoProcurarListener opens the chooser. A3's radio must already exist.
	        botaoProcurarCertificado.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					//Seleciona/Habilita a opção do arquivo PFX ao clicar no botao.
					a1.setSelected(true);
					ApplicationContext.getInstance().setTipoCertificado(TipoCertificadoEnum.CERTIFICADO_A1);
					//Desseleciona/Desabilita a opção do token A3 ao ser escolhido um arquivo PFX
					CertificadoPanelA3.a3.setSelected(false);
					componentesAssinador.senhaCertificadoIsVisible(true);					
				}
        	});
        
	}
	
	// Preparar Radio Button
	private void initRadioArquivo() {
		
		// Not in a ButtonGroup with A3's radio; the two are kept exclusive by these listeners.
		a1 = new JRadioButton("", false);
        // This bottom inset stays on gbc, so the text field and button are added with it too.
        gbc.insets = new Insets(0, 0, 5, 0);
        add(a1, gbc);
        
        a1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				//Seleciona/Habilita a opção do arquivo PFX.
				a1.setSelected(true);
				ApplicationContext.getInstance().setTipoCertificado(TipoCertificadoEnum.CERTIFICADO_A1);
				//Desseleciona/Desabilita a opção do token A3 ao ser escolhido um arquivo PFX
				CertificadoPanelA3.a3.setSelected(false);
				componentesAssinador.senhaCertificadoIsVisible(true);
				
				// Clears the certificate details that A3 shows and resets their background, which
				// may have been red for an out-of-date certificate.
				if (CertificadoPanelA3.areaTexto != null){
					CertificadoPanelA3.areaTexto.setText("");
					CertificadoPanelA3.areaTexto.setBackground(new Color(255, 255, 204));
				}
			}
		});
	}
	
	
    private void configBorder() {
        
    	setBorder(BorderFactory.createTitledBorder(
                null,
                "Selecione seu Certificado Digital em Arquivo (.PFX / .P12):",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Tahoma", Font.PLAIN, 12),
                new Color(51, 102, 0)));
    	
    }
    
    private void configBotaoProcurarListener() {
        
        this.botaoProcurarCertificado.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                JFileChooser fileChooser = new JFileChooser();
                fileChooser.addChoosableFileFilter(new FiltroTipoArquivoCertificado());
                fileChooser.setAcceptAllFileFilterUsed(false);
                
                // An empty field gives a File with no parent, so the chooser opens at its default
                // folder.
                String certFileName = CertificadoPanelA1.this.textFieldArquivo.getText();
                File directory = new File(certFileName).getParentFile();
                if ((directory != null) && (directory.exists())) {                    
                    fileChooser.setCurrentDirectory(directory);
                }
                
                // Parented on the root pane that DialogoPrincipal registered; cancelling leaves
                // the field unchanged.
                int returnVal = fileChooser.showOpenDialog(CertificadoPanelA1.this.componentesAssinador.getRootPaneRaiz());

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String selectedCertFileName = fileChooser.getSelectedFile().getAbsolutePath();
                    CertificadoPanelA1.this.textFieldArquivo.setText(selectedCertFileName);
                }
            }
        });
    }
    
    /**
     * Accepts folders, so the user can browse, and files whose extension after the last dot is PFX
     * or P12 in any letter case.
     */
    private static class FiltroTipoArquivoCertificado extends FileFilter {

        @Override
        public boolean accept(File aFile) {
            
            if (aFile == null) {
                return false;
            }
            
            if (aFile.isDirectory()) {
                return true;
            }
            
            int indicePonto = aFile.getName().lastIndexOf('.');

            // Rejects names with no dot and names whose last dot is the first character, e.g.
            // '.pfx' gives index 0.
            if (indicePonto <= 0) {
                return false;
            }
            
            // Example: 'cert.PfX' gives 'PfX', which upper-cases to PFX and is accepted;
            // 'cert.pfx.bak' gives 'bak' and is rejected.
            String ext = aFile.getName().substring(indicePonto + 1, aFile.getName().length());
            if (!ext.toUpperCase().equals("PFX") && 
                !ext.toUpperCase().equals("P12")) {
                return false;
            }

            return true;
        }

        @Override
        public String getDescription() {
            return "Certificado com chave privada do tipo PKCS#12 (.PFX, .P12)";
        }
    }
    
    private void aposInicializacao() {
        // Registers the field itself rather than its text, so later chooser picks reach whoever
        // reads it from ComponentesAssinador.
        componentesAssinador.setArquivoCertificado(textFieldArquivo);
    }
}
