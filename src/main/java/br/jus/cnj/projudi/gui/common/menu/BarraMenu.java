/*
 * Builds the signer window's menu bar: an "Arquivo" menu with "Cancelar" and, in some cases,
 * "Concluir", then an "Ajuda" menu that opens the supported smart card list. Call init() once
 * after construction. The menus are added in that order, so "Arquivo" comes first in the bar. Both
 * file actions pass the ComponentesAssinador singleton to static AcoesPanel handlers.
 */
package br.jus.cnj.projudi.gui.common.menu;

import br.jus.cnj.projudi.gui.common.ajuda.DispositivosSuportadosFrame;
import br.jus.cnj.projudi.gui.common.container.AcoesPanel;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class BarraMenu extends JMenuBar {

	/**
	 * Returns this so creation and setup can be chained, as in new BarraMenu().init().
	 */
	public BarraMenu init() {
		initComponentes();
		return this;
	}

	private void initComponentes() {
		configMenuArquivo();
		configMenuAjuda();
	}

	private void configMenuAjuda() {
		JMenu menu = new JMenu("Ajuda");
		menu.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));

		JMenuItem menuItem = new JMenuItem("SmartCard Suportados");
		menuItem.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
		menuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// A JMenuItem's action command defaults to its label, so this test passes unless
				// something changes the command.
				if (e.getActionCommand().equals("SmartCard Suportados")) {
					new DispositivosSuportadosFrame().init();
				}
			}
		});
		menu.add(menuItem);
		this.add(menu);
	}

	private void configMenuArquivo() {
		JMenu menu = new JMenu("Arquivo");
		menu.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));

		JMenuItem menuItem = new JMenuItem("Cancelar");
		menuItem.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
		menuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				AcoesPanel.botaoCancelarListenerImpl(ComponentesAssinador.getInstance());

			}
		});
		menu.add(menuItem);
		// "Concluir" appears when the run is not single-signature, or in DOWNLOAD mode whatever
		// the signature setting. The check runs only when the menu is built, so later context
		// changes do not add or remove the item.
		if (!ApplicationContext.getInstance().isAssinaturaUnica() || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
			menu.addSeparator();
			menuItem = new JMenuItem("Concluir");
			menuItem.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
			menuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					AcoesPanel.botaoConcluirListenerImpl(ComponentesAssinador.getInstance());
				}
			});
			menu.add(menuItem);
		}
		this.add(menu);
	}
}
