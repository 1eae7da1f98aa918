/*
 * Builds the titled outer panel that holds a SenhaCertificadoPanel. The title depends on the
 * application mode. The panel registers itself with ComponentesAssinador before it creates and
 * adds the inner panel with a single zero-inset constraint.
 */
package br.jus.cnj.projudi.gui.common.teclado;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SenhaCertTecladoVirtualPanel extends JPanel {
	private static final long serialVersionUID = 4959807820952808749L;

	private GridBagConstraints gbc = new GridBagConstraints();

	public SenhaCertTecladoVirtualPanel init() {
		initComponents();
		// Fixed preferred size of 610 by 80 pixels, set after the children are added.
		setPreferredSize(new java.awt.Dimension(610, 80));
		return this;
	}

	private void initComponents() {
		GridBagLayout lm = new GridBagLayout();
		this.setLayout(lm);
		gbc.insets = new java.awt.Insets(0, 0, 0, 0);
		if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) || ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO) || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
			this.setBorder(BorderFactory.createTitledBorder(null, "Clique no botão Assinar:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11), new java.awt.Color(51, 102, 0)));
		}
		// This check runs after the first one, so its title replaces the first if both pass; a
		// mode matching neither gets no border.
		if (ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)) {
			this.setBorder(BorderFactory.createTitledBorder(null, "Verificação de Arquivos Assinados", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11), new java.awt.Color(51, 102, 0)));
		}

		// Stores this panel in the shared singleton so other code can reach it through
		// ComponentesAssinador.
		ComponentesAssinador.getInstance().setPanelSenhaCertificado(this);

		SenhaCertificadoPanel senhaCertificadoPanel = new SenhaCertificadoPanel().init();
		this.add(senhaCertificadoPanel, gbc);
	}
}
