/*
 * Shows the list of file paths to sign, or of already signed files in DOWNLOAD mode, with
 * Adicionar and Remover buttons. The JList is handed to the ComponentesAssinador holder so other
 * code can read the chosen paths. init builds the widgets, sizes and titles them by the
 * ApplicationContext mode, then attaches the listeners. Adicionar opens a multi-select chooser at
 * the last saved location, filtered by the mode's allowed extensions, and appends each absolute
 * path. Remover deletes the selected entries.
 */
package br.jus.cnj.projudi.gui.common.container;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;
import br.jus.cnj.projudi.util.ConfiguracaoUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class ArquivoAssinarPanel extends JPanel {

    private static final long serialVersionUID = 1015727031011596191L;
    private JList listaArquivoAssinar;
    private DefaultListModel listaArquivoAssinarModel;
    /**
     * Static, so these hold the buttons of the most recently initialized panel, and
     * bloquearBotaoAdicionarRemover can reach them without an instance.
     */
    private static JButton botaoEscolherArquivo;
    private static JButton botaoRemoveArquivo;

    private ComponentesAssinador componentesAssinador = ComponentesAssinador
            .getInstance();
    private ConfiguracaoUtil configuracaoUtil = ConfiguracaoUtil.getInstance();

    /**
     * Can be called before init, because a null list or model counts as no files. Returns true
     * when the model holds at least one path.
     */
    public boolean existemArquivosEscolhidos() {
        if (listaArquivoAssinar != null && listaArquivoAssinar.getModel() != null
                && listaArquivoAssinar.getModel().getSize() > 0) {
            return true;
        }
        return false;
    }

    public ArquivoAssinarPanel init() {
        initComponents();
        configBotoesActionListener();
        return this;
    }

    private void initComponents() {
        listaArquivoAssinarModel = new DefaultListModel();
        listaArquivoAssinar = new JList(listaArquivoAssinarModel);

        botaoEscolherArquivo = new JButton();
        botaoEscolherArquivo.setPreferredSize(new Dimension(85, 25));
        botaoEscolherArquivo.setText("Adicionar");
        botaoEscolherArquivo.setFont(new Font("Tahoma", Font.PLAIN, 12));

        botaoRemoveArquivo = new JButton();
        botaoRemoveArquivo.setPreferredSize(new Dimension(85, 25));
        botaoRemoveArquivo.setText("Remover");
        botaoRemoveArquivo.setFont(new Font("Tahoma", Font.PLAIN, 12));

        // Shares this JList with the holder, so paths added or removed here are what the holder
        // sees.
        componentesAssinador.setListaArquivoAssinar(listaArquivoAssinar);

        JPanel panelBotEscolherArquivo = new JPanel();
        panelBotEscolherArquivo.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // Preferred scroll height in pixels: 60 by default and 430 in DOWNLOAD mode. The width is
        // fixed at 500.
        int tamanhoListaArquivoAssinar = 60;

        if (ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
            tamanhoListaArquivoAssinar = 430;
        }

        JScrollPane scrollListaArquivoAssinar = new JScrollPane(
                listaArquivoAssinar, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollListaArquivoAssinar.setPreferredSize(new Dimension(500, tamanhoListaArquivoAssinar));
        

        listaArquivoAssinar.setBackground(new Color(255, 255, 204));
        
        // The border title depends on the mode, and a mode that matches none of these three checks
        // gets no titled border.
        if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT)
                || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
            
            this.setBorder(BorderFactory.createTitledBorder(null, "Adicione os arquivos a serem assinados:", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 13),
                    Color.BLACK));            
        }

        if (ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {

            this.setBorder(BorderFactory
                    .createTitledBorder(null, "Adicione os arquivos assinados:",
                            TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION,
                            new Font("Tahoma", Font.BOLD, 13),
                            Color.BLACK));
        }

        if (ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO)) {
            this.setBorder(BorderFactory.createTitledBorder(null, "Digite o texto a ser assinado:", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 13),
                    Color.BLACK));
        }

        setLayout(new GridBagLayout());

        panelBotEscolherArquivo.add(botaoEscolherArquivo, gbc);
        panelBotEscolherArquivo.add(botaoRemoveArquivo, gbc);

        // REMAINDER above put each button on its own row inside the sub-panel. RELATIVE here
        // leaves the row open, so the button column and the list sit side by side.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        add(panelBotEscolherArquivo, gbc);
        add(scrollListaArquivoAssinar, gbc);
    }

    private void configBotoesActionListener() {
        configBotaoRemoveArquivoActionListener();
        configBotaoEscolherArquivoActionListener();
    }

    private void configBotaoRemoveArquivoActionListener() {
        botaoRemoveArquivo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // removeElement drops the first equal entry. If a path was added twice, each
                // selected value removes one copy.
                Object[] selecionados = listaArquivoAssinar.getSelectedValues();

                for (Object atual : selecionados) {
                    listaArquivoAssinarModel.removeElement(atual);
                }

            }
        });
    }

    private void configBotaoEscolherArquivoActionListener() {

        botaoEscolherArquivo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                
                // Reloaded from the saved setting on every click. Because caminhoPasta is later
                // set to a file path, setCurrentDirectory opens that file's parent folder. When
                // the setting is null, the chooser keeps its default directory.
                componentesAssinador.setCaminhoPasta(configuracaoUtil.getConfiguracao(ConfiguracaoUtil.ULTIMO_ARQUIVO_ASSINADO));
                
                if (componentesAssinador.getCaminhoPasta() != null) {
                    fc.setCurrentDirectory(new File(componentesAssinador.getCaminhoPasta()));
                }

                fc.setMultiSelectionEnabled(true);
                
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

                // Extensions are looked up for the current mode. When some are configured, the
                // all-files option is removed and only this custom filter is offered.
                if(ApplicationContext.getInstance().getExtensoesPermitidas(ApplicationContext.getInstance().getMode())!=null){
                	fc.setAcceptAllFileFilterUsed(false);
                	  
                	// configurações de extensão e descrição
	                fc.addChoosableFileFilter(new FileFilter() {
	                	
	                	@Override
						public boolean accept(File file) {
	                    	// Directories always pass so the user can browse into them. A file
	                    	// passes if its lowercased, trimmed name ends with a dot plus any
	                    	// configured extension, also lowercased and trimmed. For example,
	                    	// extension ' PDF' becomes '.pdf' and matches 'Ata.Pdf'. With an empty
	                    	// extension array, every file is rejected.
	                    	boolean existe= false;
	                    	String filename = file.getName();
	                    	
	        				String[] extensoes = ApplicationContext.getInstance().getExtensoesPermitidas(ApplicationContext.getInstance().getMode());
	        				if(file.isDirectory()){
	        					return true;
	        				}else{
	        					for (int i = 0; i < extensoes.length; i++) {
									String extensao = new StringBuilder().append(".").append(extensoes[i].toLowerCase().trim()).toString();
									existe = filename.toLowerCase().trim().endsWith(extensao);
									if(existe){
										return existe;
									}
	        					}
	                    	}
	        				return existe;
	                    }
	                    
	                    @Override
	                    public String getDescription() {
	                    	// The label is built from the raw extensions, with no case change or
	                    	// trimming. For example, {pdf, p7s} gives 'Permitidos ( *.pdf, *.p7s
	                    	// )', with a comma after every entry except the last.
	                    	String[] extensoes = ApplicationContext.getInstance().getExtensoesPermitidas(ApplicationContext.getInstance().getMode());
                    		StringBuffer token = new StringBuffer("Permitidos (");
                    				
	        				for (int i = 0; i < extensoes.length; i++) {
								token.append(" *.").append(extensoes[i]);
								
								if(i != (extensoes.length-1)){
									token.append(",");
								}
								
        					}
	        				
	        				token.append(" )"); 
	        				
	        				return token.toString();
	                    }

						
	                });
				}else{
					// With no extensions configured, the all-files option is still turned off and
					// no custom filter is added.
					fc.setAcceptAllFileFilterUsed(false);
				}

                if (fc.showOpenDialog(componentesAssinador
                        .getContentPaneRaiz()) == JFileChooser.APPROVE_OPTION) {
                	
                    // For each selected file, the absolute path is stored as caminhoPasta and
                    // salvarUltimaConfiguracao is called before the path is appended. After the
                    // loop, the holder keeps the last selected file's path. A path already in the
                    // list is appended again.
                    for (File atual : fc.getSelectedFiles()) {
                        componentesAssinador.setCaminhoPasta(atual
                                .getAbsolutePath());
                        configuracaoUtil.salvarUltimaConfiguracao();
                        listaArquivoAssinarModel.addElement(atual.getAbsolutePath());
                        
                    }
                }
            }
        });
    }

    /**
     * Disables the buttons only when both exist, so it does nothing before any panel has been
     * initialized.
     */
    public static void bloquearBotaoAdicionarRemover() {
        if (botaoEscolherArquivo != null && botaoRemoveArquivo != null) {
            botaoEscolherArquivo.setEnabled(false);
            botaoRemoveArquivo.setEnabled(false);
        }
    }
}
