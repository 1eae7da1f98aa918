/*
 * Modal help dialog showing a bundled HTML page, read from htmls/Dispositivos.html beside this
 * class, in a read-only scrollable pane.
 */
package br.jus.cnj.projudi.gui.common.ajuda;

import br.jus.cnj.projudi.gui.common.AbstractJDialog;

import java.awt.Color;
import java.awt.Dialog;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class DispositivosSuportadosFrame extends AbstractJDialog {
	
	public DispositivosSuportadosFrame init() {
		
		try {
			
			setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
			
			JEditorPane ep = new JEditorPane(DispositivosSuportadosFrame.class.getResource("htmls/Dispositivos.html"));
			ep.setEditable(false);
			
			JScrollPane pane = new JScrollPane(ep);
			pane.setBackground(Color.WHITE);
			
			getContentPane().add(pane);
			setSize(400,300);
			centralizaTela();
			
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// On a modal dialog this blocks until the dialog is closed, and DISPOSE_ON_CLOSE then
			// frees it. An IOException skips this step, so nothing is shown.
			setVisible(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
}
