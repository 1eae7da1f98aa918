/*
 * Builds the main signing dialog. initComponents registers the dialog's panes in the shared
 * ComponentesAssinador, lays out the panels that the current ApplicationContext mode calls for,
 * and packs. The constructor then centres the dialog and makes it modal. run shows the dialog
 * unless the shared context says the fields are already filled, in which case it consumes that
 * flag instead. Closing the window clears the pending file list in three modes and records the
 * close in the context.
 */
package br.jus.cnj.projudi.gui.common;

import br.jus.cnj.projudi.gui.common.container.AcoesPanel;
import br.jus.cnj.projudi.gui.common.container.ArquivoAssinarPanel;
import br.jus.cnj.projudi.gui.common.container.CentralPanel;
import br.jus.cnj.projudi.gui.common.menu.BarraMenu;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;

public class DialogoPrincipal extends AbstractJDialog {
	
	private Logger log = Logger.getLogger(DialogoPrincipal.class);

    public DialogoPrincipal() {
        setTitle("Assinar Arquivo Digital");
        initComponents();
        
        // Must follow initComponents, whose pack() fixes the size that centralizaTela measures.
        centralizaTela();
        
        // With a modal dialog, setVisible(true) in run blocks the caller until the dialog is
        // hidden.
        setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    }
    
    
    public void run() {
    	// Não exibe a Dialog se já tiver sido preenchido
    	if (!ApplicationContext.getInstance().isCamposPreenchidos()) {
    		setVisible(true);
        } else {
            setVisible(false);
            // The flag is reset so only this one call is skipped; the next run shows the dialog.
            ApplicationContext.getInstance().setCamposPreenchidos(false);
        }
    }

    private void initComponents() {
        
        ApplicationContext ctx = ApplicationContext.getInstance();
        
    	setMinimumSize(ctx.getMode().getDimension());
        
        // Stored in the shared holder so other panels can reach them, e.g. CertificadoPanelA1
        // parents its file chooser on the root pane.
        ComponentesAssinador.getInstance().setContentPaneRaiz(getContentPane());
        ComponentesAssinador.getInstance().setRootPaneRaiz(getRootPane());
        ComponentesAssinador.getInstance().setJanelaPrincipal(this);

    	
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	
                //Limpa a lista de arquivos a assinar
                if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) ||
                	ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD) ||
                	ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
                	if (ApplicationContext.getInstance().getListaArquivoAssinar() != null) {
                		ApplicationContext.getInstance().getListaArquivoAssinar().clear();
                	}
                }
                //Marca o fechamento da janela.
                ApplicationContext.getInstance().setClosed(true);
            }
        });

        // Set after the constructor's title, so this is the title the dialog keeps.
        setTitle("Assinador Digital e-TCESP");
        setResizable(false);
        
        getContentPane().setLayout(new BorderLayout());
        
        if (ctx.getMode().hasFilePanel()) {
        	log.debug("O mode possui filePanel, adicionando...");
        	ComponentesAssinador.getInstance().setArquivoAssinarPanel(new ArquivoAssinarPanel().init());
        	getContentPane().add(ComponentesAssinador.getInstance().getArquivoAssinarPanel(), BorderLayout.NORTH);
        }
                 
        getRootPane().setJMenuBar(new BarraMenu().init());
        
        
        getContentPane().add(new CentralPanel().init(), BorderLayout.CENTER);                
        getContentPane().add(new AcoesPanel().init(), BorderLayout.SOUTH);
        
        pack();
        
        
    }

}
