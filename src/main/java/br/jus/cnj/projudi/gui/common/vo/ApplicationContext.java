package br.jus.cnj.projudi.gui.common.vo;

import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.util.CertificadoUtil;
import br.jus.cnj.projudi.util.FileUtil;

import java.io.BufferedInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This holds the applet-wide settings, the files to sign and the trusted root certificates, in one
 * shared instance obtained through getInstance.
 */
public class ApplicationContext {

	/**
	 * Modo inicial de seleção da applet. O modo pode ser alterado após o init do objeto.
	 */
	private final static ModeEnum modeInicial = ModeEnum.EXTERNO;
	
	/**
	 * Armazena o tipo de certificado que será exibido para o usuário, sendo A1, A3 ou ALL, sendo que A3 é o padrão.
	 */
	private TipoCertificadoEnum tipoCertificado;
	private List<ArquivoAssinatura> listaArquivoAssinar;
	private boolean somenteCertA3;
	private boolean assinaturaUnica;
	
	/**
	 * List das extensões permitidas para o applet.
	 */
	private String[] extensoesPermitidas = {"pdf", "p7s"};
	
	/**
	 * Tamanho máximo dos arquivos a serem assinados. Valor default de aproximadamente 3Mb.
	 */
	private int tamanhoMaximoPermitido;
	
	/**
	 * Quantidade máxima de arquivos que podem ser assinados.
	 */
	private int quantidadeMaximaPermitida;
	
	/**
	 * Tamanho máximo de bytes enviado por transmissão para o servidor.
	 * Isto é, o applet junta o máximo possível de arquivos para fazer o envio,
	 * de modo que a soma dos arquivos seja menor que o tamanho máximo definido.
	 */
	private long tamanhoMaximoPorTransmissao;
	/**
	 * Valor de acréscimo de tamanho do arquivo gerado de acordo com o header da assinatura
	 */
	private long acrescimoHeaderAssinatura;
	
	/**
	 * Indica se o modal foi fechado.
	 */
	private boolean closed;
	
	/**
	 * Indica se os campos CSRF, url retorno e IdDocumento,
	 * foram preenchidos através do método JAVASCript, caso contrário indica que já foram preenchidos
	 * através do método init da applet.
	 */
	private boolean camposPreenchidos;
	
	/**
	 * Indica se o applet está rodando em modo teste, isto é, 
	 * não faz a assinatura digital somente retorna.
	 */
	private boolean testeApplet;
	
	/**
	 * Indica qual o modo que a aplicação está sendo executada.
	 */
	private ModeEnum mode;	
	
	/**
	 * Indica qual a urlRetorno, isto é onde será enviada a resposta da aplicação
	 */
	private String urlRetorno = null; 
	
	/**
	 * Objeto que contém os ids do processo com o objeto a ser assinado, para ser assinado em lote
	 */
	private List<String> listaIdUrl;
	
	/**
	 * Lista com os certificados raiz do certificador ICPBrasil
	 */
	private ArrayList<X509Certificate> trustedRootCerts;
	
	private static ApplicationContext instancia;
	
	/**
	 * These are the defaults until the setters change them. tipoCertificado starts as A3 while
	 * somenteCertA3 starts false.
	 */
	private ApplicationContext() {
		this.tipoCertificado = TipoCertificadoEnum.CERTIFICADO_A3;
		this.somenteCertA3 = false;
		this.assinaturaUnica = true;
		this.tamanhoMaximoPermitido = 3146304;
		this.quantidadeMaximaPermitida = 10;
		// This is 12 * 1024 * 1024 = 12,582,912 bytes, the limit on the sum of files sent in one
		// transmission.
		this.tamanhoMaximoPorTransmissao = 12 * 1024 * 1024; // 12Mb
		// This is 300 * 1024 = 307,200 bytes added for the signature header of each generated
		// file.
		this.acrescimoHeaderAssinatura =  300 * 1024;
		this.testeApplet = false;
		this.mode = modeInicial;	
		// urlRetorno starts as an empty string, not null, until it is set.
		this.urlRetorno = new String();
		
		this.trustedRootCerts = null;
		
		try {
			BufferedInputStream bis = new BufferedInputStream(
					CertificadoUtil.class.
						getResourceAsStream("/assets/icp_brasil.crt"));

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			ArrayList<X509Certificate> trustedRootCertsLst = new ArrayList<X509Certificate>();
			// Certificates are read one after another from the same resource until nothing is
			// left, so the file can hold several roots concatenated. Each generateCertificate call
			// consumes one certificate.
			while (bis.available() > 0) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
				trustedRootCertsLst.add(cert);
			}
			// The field is assigned only after every certificate has parsed, so a partly filled
			// list is never exposed.
			this.trustedRootCerts = trustedRootCertsLst;
		} catch(Exception e) {
			this.trustedRootCerts = null;
		}		
	}
	
	/**
	 * The single instance is built on the first call, and that call also loads the trusted root
	 * certificates. Later calls return the same object, so every setting is shared across the
	 * applet.
	 */
	public static ApplicationContext getInstance(){
		if(instancia == null) {
			instancia = new ApplicationContext();
		}
		return instancia;
	}
	
	/**
	 * Retorna a lista de extensões permitidas para o applet.
	 * Durante o download só podemos assinar arquivos com extensões .p7s, o código a seguir
	 * tem como finalidade possibilitar a assinatura de arquivos p7s apenas no modo de download
	 * a fim de evitar que, em outros modos a extensão p7s seja aceita. 
	 */
	public String[] getExtensoesPermitidas(ModeEnum mode) {
		// No modo default, somente assinamos arquivos pdf.
		if(mode == ModeEnum.DEFAULT) {
			String[] extensoesPermitidasDefault = {"pdf"};
			return extensoesPermitidasDefault;
		} 
		// No modo download, somente assinamos arquivos p7s.
		else if(mode == ModeEnum.DOWNLOAD) {
			String[] extensoesPermitidasDownload = {"p7s"};
			return extensoesPermitidasDownload;
		}
		// Nos demais modos, são permitidos apenas arquivos pdf e p7s.
		else {
			// This returns the field array itself, so a caller that changes its contents changes
			// the result of later calls for the other modes. The DEFAULT and DOWNLOAD branches
			// return a new array each call.
			return this.extensoesPermitidas;
		}
	}

	/**
	 * @return the listaIdUrl
	 */
	public List<String> getListaIdUrl() {
		return listaIdUrl;
	}

	/**
	 * @param listaIdUrl the id_urls to set
	 */
	public void setListaIdUrl(List<String> listaIdUrl) {
		this.listaIdUrl = listaIdUrl;
	}
	
	/**
	 * @return the urlRetorno
	 */
	public String getUrlRetorno() {
		return urlRetorno;
	}

	/**
	 * @param urlRetorno the urlRetorno to set
	 */
	public void setUrlRetorno(String urlRetorno) {
		this.urlRetorno = urlRetorno;
	}
	
	/**
	 * @return the mode
	 */
	public ModeEnum getMode() {
		return mode;
	}
	
	/**
	 * Testa se a instancia do modo que está rodando é o mesmo passado como argumento
	 */
	public boolean isMode(ModeEnum modo) {
		if (this.mode == modo) {
			return true;
		}
		return false;
	}

	/**
	 * Testa se a instancia não é do modo que está rodando, ao contrário do método isMode, 
	 * esse faz o teste ao contrário. 
	 */
	public boolean isNotMode(ModeEnum modo) {
		if (this.mode != modo) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param mode the mode to set
	 */
	public void setMode(ModeEnum mode) {
		// A null argument is ignored and the current mode stays. Since the constructor starts from
		// modeInicial, mode is never null.
		if (mode != null) {
			this.mode = mode;
		}
	}
	
	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @param closed the closed to set
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	/**
	 * @return tamanhoMaximoPermitido
	 */
	public int getTamanhoMaximoPermitido(){
		return this.tamanhoMaximoPermitido;
	}
	
	/**
	 * @param tamanhoMaximoPermitido: tamanho máximo dos arquivos a serem assinados
	 */
	public void setTamanhoMaximoPermitido(int tamanhoMaximoPermitido){		
		this.tamanhoMaximoPermitido = tamanhoMaximoPermitido;
	}
	
	/**
	 * @return tamanhoMaximoPorTransmissao
	 */
	public long getTamanhoMaximoPorTransmissao() {
		return tamanhoMaximoPorTransmissao;
	}

	/**
	 * @param tamanhoMaximoPorTransmissao: tamanho máximo dos arquivos a serem assinados por lote de transmissão
	 */
	public void setTamanhoMaximoPorTransmissao(int tamanhoMaximoPorTransmissao) {
		this.tamanhoMaximoPorTransmissao = tamanhoMaximoPorTransmissao;
	}	
	
	public ApplicationContext adicionaArquivoAssinatura(ArquivoAssinatura arq) {
		// The list is created on the first add. Until then getListaArquivoAssinar returns null
		// unless setListaArquivoAssinar was called.
		if (this.listaArquivoAssinar == null) {
			this.listaArquivoAssinar = new ArrayList<ArquivoAssinatura>();	
		}
		this.listaArquivoAssinar.add(arq);
		
		// This returns this instance so several adds can be chained.
		return this;
	}
	
	/**
	 * Verifica se o arquivo já existe na lista de arquivos a ser assinado.
	 * @return boolean
	 */
	public boolean listaArquivoAssinarContem(String caminhoArquivoAtual) {
		if (listaArquivoAssinar!=null) {
			caminhoArquivoAtual = FileUtil.retirarCaminhoNomeArquivo(caminhoArquivoAtual);
			
			// The stored original name is compared with the converted argument, and the first
			// match ends the search. On a null list the answer is false.
			for(Iterator<ArquivoAssinatura> iterator = listaArquivoAssinar.iterator(); iterator.hasNext();) {
				ArquivoAssinatura arquivoAssinatura = iterator.next();
				if (arquivoAssinatura.getNomeArquivoOriginal().equals(caminhoArquivoAtual)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Verifica se o arquivo já existe na lista de arquivos a ser assinado.
	 * @return ArquivoAssinatura
	 */
	public ArquivoAssinatura listaArquivoAssinarGetValue(String caminhoArquivoAtual) {
		caminhoArquivoAtual = FileUtil.retirarCaminhoNomeArquivo(caminhoArquivoAtual);
		
		// This returns the first entry whose original name matches the converted argument, or null
		// when none does.
		for(Iterator<ArquivoAssinatura> iterator = listaArquivoAssinar.iterator(); iterator.hasNext();) {
			ArquivoAssinatura arquivoAssinatura = iterator.next();
			if (arquivoAssinatura.getNomeArquivoOriginal().equals(caminhoArquivoAtual)) {
				return arquivoAssinatura;
			}
		}
		
		return null;
	}	
	
	/**
	 * @param listaArquivoAssinar the listaArquivoAssinar to set
	 */
	public void setListaArquivoAssinar(List<ArquivoAssinatura> listaArquivoAssinar) {
		this.listaArquivoAssinar = listaArquivoAssinar;
	}

	/**
	 * @return the listaArquivoAssinar
	 */
	public List<ArquivoAssinatura> getListaArquivoAssinar() {
		return listaArquivoAssinar;
	}	
	
	/**
	 * @return the tipoCertificado
	 */
	public TipoCertificadoEnum getTipoCertificado() {
		return tipoCertificado;
	}

	/**
	 * @param tipoCertificado the tipoCertificado to set
	 */
	public void setTipoCertificado(TipoCertificadoEnum tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}	
	
	/**
	 * @return the somenteCertA3
	 */
	public boolean isSomenteCertA3() {
		return somenteCertA3;
	}

	/**
	 * @param somenteCertA3 the somenteCertA3 to set
	 */
	public void setSomenteCertA3(boolean somenteCertA3) {
		this.somenteCertA3 = somenteCertA3;
	}	
	
	public boolean isAssinaturaUnica() {
		// In EXTERNO and DOWNLOAD modes this always reports false, whatever was set. The stored
		// flag is kept, so it applies again if the mode changes to another value.
		if(this.mode == ModeEnum.EXTERNO || this.mode == ModeEnum.DOWNLOAD ) {
			return false;
		}
		return assinaturaUnica;
	}
	
	public void setAssinaturaUnica(boolean assinaturaUnica) {
		this.assinaturaUnica = assinaturaUnica;
	}

	/**
	 * @return quantidadeMaximaPermitida
	 */
	public int getQuantidadeMaximaPermitida(){
		return this.quantidadeMaximaPermitida;
	}
	
	/**
	 * @param quantidadeMaximaPermitida: quantidade máxima de arquivos que podem ser assinados
	 */
	public void setQuantidadeMaximaPermitida(int quantidadeMaximaPermitida){
		this.quantidadeMaximaPermitida = quantidadeMaximaPermitida;
	}

	/**
	 * @return the camposPreenchidos
	 */
	public boolean isCamposPreenchidos() {
		return camposPreenchidos;
	}

	/**
	 * @param camposPreenchidos the camposPreenchidos to set
	 */
	public void setCamposPreenchidos(boolean camposPreenchidos) {
		this.camposPreenchidos = camposPreenchidos;
	}	
	
	/**
	 * @return the testeApplet
	 */
	public boolean isTesteApplet() {
		return testeApplet;
	}

	/**
	 * @param testeApplet the testeApplet to set
	 */
	public void setTesteApplet(boolean testeApplet) {
		this.testeApplet = testeApplet;
	}		

	/**
	 * @return the acrescimoHeaderAssinatura
	 */
	public long getAcrescimoHeaderAssinatura() {
		return acrescimoHeaderAssinatura;
	}

	/**
	 * @param acrescimoHeaderAssinatura the acrescimoHeaderAssinatura to set
	 */
	public void setAcrescimoHeaderAssinatura(long acrescimoHeaderAssinatura) {
		this.acrescimoHeaderAssinatura = acrescimoHeaderAssinatura;
	}

	/**
	 * @return the trustedRootCerts
	 */
	public ArrayList<X509Certificate> getTrustedRootCerts() {
		return trustedRootCerts;
	}

	/**
	 * @param trustedRootCerts the trustedRootCerts to set
	 */
	public void setTrustedRootCerts(ArrayList<X509Certificate> trustedRootCerts) {
		this.trustedRootCerts = trustedRootCerts;
	}

}
