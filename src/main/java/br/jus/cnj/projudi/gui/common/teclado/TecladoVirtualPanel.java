/*
 * Draws an on-screen keyboard of 46 character keys plus CAPS, Shift and Backspace, each given an
 * explicit position and size. Keys edit the password field of the SenhaCertificadoPanel passed to
 * the constructor. Each press rebuilds the field's whole text. Two flags hold the state: boCaption
 * tracks whether the letter keys show upper case, and boShift makes one case change last for a
 * single key press. Call init() once after construction to build the keys.
 */
package br.jus.cnj.projudi.gui.common.teclado;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class TecladoVirtualPanel extends javax.swing.JPanel {
	/**
	 * One slot per character of stTexto in tecladoVirtual, indices 0 to 45.
	 */
	private JButton botoes[] = new JButton[46];
	private ImageIcon imgShift = new ImageIcon(this.getClass().getResource("/Shift.gif"));
	private ImageIcon imgBksp = new ImageIcon(this.getClass().getResource("/BKSP.gif"));
	/**
	 * True while letter keys currently show upper-case captions.
	 */
	private boolean boCaption = false;
	/**
	 * Set by Shift and cleared after the next character key, so the case change covers one press.
	 */
	private boolean boShift = false;
	private SenhaCertificadoPanel senhaCertificadoPanel;

	/**
	 * Private, so callers must use the public constructor and supply the panel whose password
	 * field the keys edit.
	 */
	private TecladoVirtualPanel() {
	}

	public TecladoVirtualPanel(SenhaCertificadoPanel senhaCertificadoPanel) {
		this();
		this.senhaCertificadoPanel = senhaCertificadoPanel;
	}

	public TecladoVirtualPanel init() {
		initComponents();
		return this;

	}

	private void initComponents() {
		GroupLayout jpTecladoLayout = new GroupLayout(this);
		this.setLayout(jpTecladoLayout);
		jpTecladoLayout.setHorizontalGroup(jpTecladoLayout.createParallelGroup(GroupLayout.Alignment.CENTER));
		jpTecladoLayout.setVerticalGroup(jpTecladoLayout.createParallelGroup(GroupLayout.Alignment.CENTER));
		tecladoVirtual();
	}

	public void tecladoVirtual() {
		int j = 0;
		int inLinha = 0;
		int posInicial = 10;
		// The 46 characters are 10 symbols (0-9), 10 digits (10-19) and 26 lowercase letters
		// (20-45); AlterarCaption relies on this order.
		String stTexto = "\"!@#$%&*()1234567890abcdefghijklmnopqrstuvwxyz";

		for (int i = 0; i <= 45; i++) {
			botoes[i] = new JButton();
			botoes[i].setText(stTexto.substring(i, i + 1));
			botoes[i].setBackground(java.awt.SystemColor.control);
			botoes[i].setSize(37, 19);
			botoes[i].setLayout(null);
			botoes[i].setBorder(javax.swing.BorderFactory.createEtchedBorder());
			this.add(botoes[i]);
			// Keys go in rows of ten, 37 pixels wide and 19 high, from x = 10. Key 9 sits at x =
			// 343, then the row moves down 19. The last row holds keys 40-45, with key 45 at y =
			// 76 and x = 195, ending at 232, where CAPS starts.
			botoes[i].setLocation(posInicial + j * 37, inLinha);
			// Setting j to -1 makes the increment below restart the column at 0.
			if (j >= 9) {
				inLinha = inLinha + 19;
				j = -1;
			}
			j++;
			botoes[i].addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent evt) {

					EscolherLetra(evt);
				}
			});
		}
		JButton botaoCaps = new JButton();
		botaoCaps.setText("CAPS");
		botaoCaps.setBackground(java.awt.SystemColor.control);
		botaoCaps.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		botaoCaps.setBounds(new java.awt.Rectangle(232, 76, 74, 19));
		botaoCaps.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				AlterarCaption(e);
			}
		});

		JButton shiftButton = new JButton(imgShift);
		shiftButton.setText("");
		shiftButton.setBackground(java.awt.SystemColor.control);
		shiftButton.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		shiftButton.setBounds(new java.awt.Rectangle(306, 76, 37, 19));

		shiftButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				Shift(e);
			}
		});

		JButton backSpaceButton = new JButton(imgBksp);
		backSpaceButton.setText("");
		backSpaceButton.setBackground(java.awt.SystemColor.control);
		backSpaceButton.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		backSpaceButton.setBounds(new java.awt.Rectangle(343, 76, 37, 19));

		backSpaceButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				butBackSpaceActionPerformed(e);
			}
		});

		this.add(botaoCaps, null);
		this.add(shiftButton, null);
		this.add(backSpaceButton, null);

	}

	/**
	 * Toggles the letter case now; EscolherLetra toggles it back after one character. With CAPS
	 * on, Shift gives one lowercase letter.
	 */
	private void Shift(ActionEvent evt) {
		boShift = true;
		AlterarCaption(evt);
	}

	/**
	 * Flips every letter caption between lower and upper case and then flips boCaption; symbol and
	 * digit keys are not touched.
	 */
	private void AlterarCaption(ActionEvent evt) {
		// keys 20..45 are the letters
		if (boCaption) {
			for (int i = 20; i <= 45; i++) {
				botoes[i].setText(botoes[i].getText().toLowerCase());
			}
		} else {
			for (int i = 20; i <= 45; i++) {
				botoes[i].setText(botoes[i].getText().toUpperCase());
			}
		}
		boCaption = !boCaption;

	}

	private void butBackSpaceActionPerformed(ActionEvent evt) {
		javax.swing.JPasswordField passwordField = senhaCertificadoPanel.getSenhaCertificado();
		// An empty field is left as is; otherwise the text is rebuilt without its last character.
		if (passwordField.getPassword().length >= 1) {
			passwordField.setText(new String(passwordField.getPassword()).substring(0, passwordField.getPassword().length - 1));
		}
	}

	private void EscolherLetra(ActionEvent evt) {
		javax.swing.JPasswordField passwordField = senhaCertificadoPanel.getSenhaCertificado();
		JButton botao = (JButton) evt.getSource();
		// Appends the pressed key's current caption, so the case typed is whatever AlterarCaption
		// last set.
		passwordField.setText(new StringBuffer(new String(passwordField.getPassword())).append(botao.getText()).toString());
		// Undoes a pending Shift once one character has been typed.
		if (boShift) {
			boShift = false;
			AlterarCaption(evt);
		}
	}

}
