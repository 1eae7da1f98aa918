/*
 * Runs one signing session without a browser. init shows DialogoPrincipal, then calls
 * escreveArquivoP7s on each file in the shared ApplicationContext list once the dialog returns,
 * and exits. Each checked failure gets its own Portuguese error dialog. After a failure, init
 * returns, and the caller's finally block ends the process.
 */
package br.gov.sp.tce.gui.assinador;

import br.jus.cnj.projudi.gui.common.DialogoPrincipal;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.util.MensagemDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.bouncycastle.cms.CMSException;

public class AssinadorExternoUI extends JFrame {

	public void init() {
		try {
			// Closing this frame ends the whole JVM, not just the window.
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			// Set before the dialog and the writes run, so any code in this JVM that reads
			// line.separator afterwards gets CRLF.
			System.setProperty("line.separator", "\r\n");

			DialogoPrincipal dialogoPrincipal = new DialogoPrincipal();

			dialogoPrincipal.run();
			
			List<ArquivoAssinatura> listaArquivoAssinar = ApplicationContext.getInstance().getListaArquivoAssinar();
			
			// A null or empty list writes nothing, and the run still exits normally below.
			if (listaArquivoAssinar != null && !listaArquivoAssinar.isEmpty()) {
					
					for (ArquivoAssinatura arquivoAssinatura : listaArquivoAssinar) {
						arquivoAssinatura.escreveArquivoP7s();
					}
					
			}
			
			// On success the exit happens here. Every catch below instead returns to
			// AssinadorExterno, whose finally block exits.
			System.exit(0);
		} catch (GeneralSecurityException gse) {
			MensagemDialog.erro("Não foi possível acessar o sistema de arquivo local.\nEste applet precisa ser iniciado com as permissões de segurança ativadas.\nÉ necessário aceitar e confiar neste applet quando perguntado.", gse);
		} catch (CMSException cmse) {
			MensagemDialog.erro("Erro ao gravar arquivo assinado." , cmse);
		} catch (SecurityException se) {
			MensagemDialog.erro("Não foi possível acessar o sistema de arquivo local.\nEste applet precisa ser iniciado com as permissões de segurança ativadas.\nÉ necessário aceitar e confiar neste applet quando perguntado.", se);
		} catch (FileNotFoundException fnfe) {
			MensagemDialog.erro("Não foi possível determinar o local para gravar o arquivo assinado." , fnfe);
		} catch (IOException ioe) {
			MensagemDialog.erro("Não foi possível gravar o arquivo assinado." , ioe);
		} catch (IllegalArgumentException iae) {
			// These four exceptions share one message about adding the SunMSCAPI provider.
			MensagemDialog.erro("Erro ao adicionar o provider SunMSCAPI.", iae);
		} catch (InstantiationException ie) {
			MensagemDialog.erro("Erro ao adicionar o provider SunMSCAPI.", ie);
		} catch (IllegalAccessException iace) {
			MensagemDialog.erro("Erro ao adicionar o provider SunMSCAPI.", iace);
		} catch (ClassNotFoundException cnfe) {
			MensagemDialog.erro("Erro ao adicionar o provider SunMSCAPI.", cnfe);
		}
	}
}
