/*
 * Shows modal Swing message and confirmation dialogs positioned relative to the main window held
 * by ComponentesAssinador.
 */
package br.jus.cnj.projudi.util;

import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class MensagemDialog {

	private static Logger log = Logger.getLogger(MensagemDialog.class);

    public static void sucesso(String msg) {
        JOptionPane.showMessageDialog(ComponentesAssinador.getInstance().getJanelaPrincipal(),
                msg, "Sucesso...", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void erro(String msg) {
        JOptionPane.showMessageDialog(ComponentesAssinador.getInstance().getJanelaPrincipal(),
                msg, "Erro...", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns 0 for "Sim", 1 for "Não" and JOptionPane.CLOSED_OPTION (-1) if the dialog is closed.
     * "Sim" is preselected.
     */
    public static int confirmacao(String msg) {
        Object[] options = {"Sim", "Não"};
        return JOptionPane.showOptionDialog(ComponentesAssinador.getInstance().getJanelaPrincipal(),
                msg, "Confirmação",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
    }
    
    /**
     * Logs the message with the exception's stack trace, then shows only the message to the user.
     */
    public static void erro(String msg, Exception e){
    	log.error(msg, e);
    	MensagemDialog.erro(msg);	
    }
}
