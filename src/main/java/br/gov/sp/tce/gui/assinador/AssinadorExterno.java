/*
 * Starts the standalone signer: the constructor applies the system look and feel, runs
 * AssinadorExternoUI.init, shows any exception in an error dialog, and the finally block then ends
 * the process with status 0.
 */
package br.gov.sp.tce.gui.assinador;

import br.jus.cnj.projudi.util.MensagemDialog;

import javax.swing.UIManager;

public class AssinadorExterno {
	
	private AssinadorExterno() {
		try {
			AssinadorExternoUI assinadorExternoUI = new AssinadorExternoUI();
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			assinadorExternoUI.init();
		} catch (Exception e) {
			MensagemDialog.erro("Ocorreu um erro não identificado. Entre em contato com o suporte do e-TCESP.", e);
		} finally {
			System.exit(0);
		}
	}
	
	public static void main(String[] args) {
		new AssinadorExterno();
	}
}
