/*
 * Substituto do navegador com o Java Plug-in, que hospedava o applet AssinadorInternoUI numa
 * página: carrega a página no HtmlUnit (um navegador sem tela), entrega a janela da página ao
 * JSObject.getWindow, cria o applet da tag <applet> com os seus <param>, o dimensiona, chama
 * init() e start() e o mostra numa janela; os alert() da página saem no console.
 * Uso: VisualizadorApplet pagina.html [nome=valor ...], cada nome=valor trocando um <param>.
 * Não faz parte do programa.
 */
package navegador;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import netscape.javascript.JSObject;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.host.Window;

public class VisualizadorApplet implements AppletStub {

	private final Map<String, String> parametros;
	private final URL pagina;

	private VisualizadorApplet(Map<String, String> parametros, URL pagina) {
		this.parametros = parametros;
		this.pagina = pagina;
	}

	/** Um navegador que parseia <applet> (o do Internet Explorer) e imprime os alert(). */
	public static WebClient navegador() {
		WebClient navegador = new WebClient(BrowserVersion.INTERNET_EXPLORER);
		navegador.setAlertHandler((pagina, mensagem) -> System.out.println("alert: " + mensagem));
		return navegador;
	}

	/** A parte do plug-in: o applet da página, com os parâmetros trocados, já iniciado. */
	public static Applet carregar(HtmlPage pagina, Map<String, String> trocas) throws Exception {
		JSObject.setWindow((Window) pagina.getEnclosingWindow().getScriptableObject());
		DomElement tag = pagina.getElementsByTagName("applet").get(0);
		Map<String, String> parametros = new HashMap<String, String>();
		for (DomElement param : tag.getElementsByTagName("param")) {
			parametros.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		parametros.putAll(trocas);
		Applet applet = (Applet) Class.forName(tag.getAttribute("code").replaceAll("\\.class$", "")).newInstance();
		applet.setStub(new VisualizadorApplet(parametros, pagina.getUrl()));
		applet.setSize(Integer.parseInt(tag.getAttribute("width")), Integer.parseInt(tag.getAttribute("height")));
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> trocas = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			trocas.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		HtmlPage pagina = navegador().getPage(new File(args[0]).toURI().toURL());
		Applet applet = carregar(pagina, trocas);
		JFrame janela = new JFrame(pagina.getTitleText());
		janela.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		applet.setPreferredSize(new Dimension(applet.getSize()));
		janela.getContentPane().add(applet);
		janela.pack();
		janela.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return pagina;
	}

	public URL getCodeBase() {
		return pagina;
	}

	public String getParameter(String nome) {
		return parametros.get(nome);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int largura, int altura) {
	}
}
