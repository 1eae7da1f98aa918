/*
 * Drives the virtual keyboard panel by clicking its buttons, then checks the text that reaches the
 * password field of the SenhaCertificadoPanel the keyboard was built with.
 */
package br.jus.cnj.projudi.gui.common.teclado;

import static br.jus.cnj.projudi.Janelas.achar;
import static org.junit.Assert.assertEquals;

import br.jus.cnj.projudi.Janelas;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JRootPane;

import org.junit.Test;

public class TecladoVirtualPanelTest {

	private TecladoVirtualPanel teclado;

	private void teclar(String... teclas) {
		for (String tecla : teclas) {
			achar(teclado, JButton.class, tecla).doClick();
		}
	}

	/**
	 * Clicks the indice-th button that has an icon, counted in component order; for example,
	 * indice 1 clicks the second icon button. icones only grows for buttons with an icon, because
	 * of the short-circuit &&. Every child is cast to JButton.
	 */
	private void teclarIcone(int indice) {
		int icones = 0;
		for (java.awt.Component botao : teclado.getComponents()) {
			Icon icone = ((JButton) botao).getIcon();
			if (icone != null && icones++ == indice) {
				((JButton) botao).doClick();
			}
		}
	}

	@Test
	public void digitaNoCampoDeSenhaComShiftCapsEApagar() throws Exception {
		Janelas.iniciar();
		// Janelas.iniciar has just reset the ComponentesAssinador singleton, so a root pane is set
		// on the fresh instance before the panels are built.
		ComponentesAssinador.getInstance().setRootPaneRaiz(new JRootPane());
		SenhaCertificadoPanel senha = new SenhaCertificadoPanel().init();
		teclado = new TecladoVirtualPanel(senha).init();

		teclar("a", "1", "@");
		teclarIcone(0); // Shift vale para uma tecla
		teclar("B", "c");
		teclar("CAPS", "D", "E", "CAPS", "f");
		assertEquals("a1@BcDEf", new String(senha.getSenhaCertificado().getPassword()));
		// Each click of the second icon button removes the last character, so two clicks drop
		// "Ef".
		teclarIcone(1);
		teclarIcone(1);
		assertEquals("a1@BcD", new String(senha.getSenhaCertificado().getPassword()));
	}
}
