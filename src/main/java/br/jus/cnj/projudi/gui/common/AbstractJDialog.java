/*
 * Base for the program's dialogs, adding centralizaTela, which centres the window from its current
 * size, so subclasses call it after setSize or pack.
 */
package br.jus.cnj.projudi.gui.common;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;

public abstract class AbstractJDialog extends JDialog {

	protected void centralizaTela() {
	    Dimension tamanhoTela = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension tamanhoJanela = getSize();
	    int posicaoEixoX = (tamanhoTela.width - tamanhoJanela.width) / 2;
	    int posicaoEixoY = (tamanhoTela.height - tamanhoJanela.height) / 2;
	 
	    setLocation(posicaoEixoX, posicaoEixoY);
	}
}
