/*
 * Holds the certificate password field and the sign button. In DEFAULT, EDITOR_TEXTO and EXTERNO
 * modes, the field is registered with ComponentesAssinador and laid out but hidden. Its text
 * arrives from TecladoVirtualPanel through the getters. The button is always added but only
 * labelled in those modes. Pressing it fills and signs the file list and may hide the main window.
 */
package br.jus.cnj.projudi.gui.common.teclado;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SenhaCertificadoPanel extends JPanel {
	private static final long serialVersionUID = 4530536958114921573L;

	private GridBagConstraints gbc = new GridBagConstraints();
	private JPasswordField senhaCertificado = new JPasswordField();
	private JButton botaoAssinar = new JButton();
	private ApplicationContext ctx = ApplicationContext.getInstance();

	public SenhaCertificadoPanel init() {
		initComponents();
		setPreferredSize(new java.awt.Dimension(396, 50));
		return this;
	}

	private void initComponents() {
		
		// botaoAssinar is set at declaration, so this always runs. Making it the root pane's
		// default button lets Enter trigger signing. ComponentesAssinador must already hold the
		// root pane when init() is called.
		if (botaoAssinar != null) {
			ComponentesAssinador.getInstance().getRootPaneRaiz().setDefaultButton(botaoAssinar);
		}
		
		GridBagLayout lm = new GridBagLayout();
		// One shared constraint object is used for both children; only gridx changes between them,
		// and each keeps a 5-pixel bottom gap.
		gbc.insets = new java.awt.Insets(0, 0, 5, 0);
		this.setLayout(lm);
		initTextFieldSenhaCert();
		initBotaoAssinar();
		configBotaoAssinarActionListener();
	}

	private void initTextFieldSenhaCert() {
		if (ctx.isMode(ModeEnum.DEFAULT) || ctx.isMode(ModeEnum.EDITOR_TEXTO) || ctx.isMode(ModeEnum.EXTERNO)) {
			ComponentesAssinador.getInstance().setSenhaCertificado(senhaCertificado);
			senhaCertificado.setPreferredSize(new java.awt.Dimension(106, 25));
			senhaCertificado.setBackground(new java.awt.Color(255, 255, 204));
			senhaCertificado.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
			senhaCertificado.setBorder(null);
			gbc.gridx = 0;
			add(senhaCertificado, gbc);

			// The field stays in the layout but is invisible, so its contents can only be set in
			// code, such as by the virtual keyboard.
			senhaCertificado.setVisible(false);
		}
	}

	private void initBotaoAssinar() {
		botaoAssinar.setPreferredSize(new java.awt.Dimension(82, 25));
		botaoAssinar.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
		if (ctx.isMode(ModeEnum.DEFAULT) || ctx.isMode(ModeEnum.EDITOR_TEXTO) || ctx.isMode(ModeEnum.EXTERNO)) {
			// In other modes, the button is added with no text.
			botaoAssinar.setText("Assinar");
		}
		gbc.gridx = 1;
		add(botaoAssinar, gbc);
	}

	private void actionBotaoAssinar() {
		ComponentesAssinador componentesAssinador = ComponentesAssinador.getInstance();
		// The && chain short-circuits: signing runs only if filling the list succeeded. The main
		// window is hidden only when all four checks are true, so in multi-signature mode it stays
		// open after signing.
		if (componentesAssinador.preencheListaArquivo() && componentesAssinador.assinaListaArquivo() && ApplicationContext.getInstance().isAssinaturaUnica() && componentesAssinador.validarJanelaPrincipal()) {
			componentesAssinador.esconderJanelaPrincipal();
		}
	}

	private void configBotaoAssinarActionListener() {
		// An action listener, so a mouse click, the keyboard and Enter on the default button all
		// reach actionBotaoAssinar.
		botaoAssinar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				actionBotaoAssinar();
			}
		});
	}

	/**
	 * Used by TecladoVirtualPanel to read and rewrite the hidden password field.
	 */
	public JButton getBotaoAssinar() {
		return this.botaoAssinar;
	}

	public JPasswordField getSenhaCertificado() {
		return this.senhaCertificado;
	}
}
