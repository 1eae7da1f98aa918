package br.jus.cnj.projudi.test;

import br.jus.cnj.projudi.mdata.ArquivoAssinatura;
import br.jus.cnj.projudi.mdata.Chaveiro;

public class ArquivoAssinaturaTest {
	/**
	 * Testa a geração da assinatura de um arquivo.
	 * 
	 * Para gerar a assinatura é informado o caminho para um arquivo de 
	 * certificado (no formato PKCS#12), informada a senha de acesso
	 * ao arquivo e o próprio arquivo a ser assinado.
	 */
	public static void main(String[] args) {
			// Manual check only: the keystore path and password must point to a real PKCS#12 file,
			// and any failure is just printed.
			ArquivoAssinatura arquivoAssinatura = new ArquivoAssinatura();
			try {
				String caminhoArquivoChaveiro = "C:\\Documents and Settings\\usuario-exemplo\\Meus documentos\\certificado_advogado\\id.p12";
				String senha = "SENHA_CERTIFICADO";
				// getBytes() uses the platform default charset, so the signed bytes can differ
				// between machines for non-ASCII text.
				byte[] arquivo = "Teste".getBytes();
				
				Chaveiro chaveiro = new Chaveiro(caminhoArquivoChaveiro, senha);				
				String signature = arquivoAssinatura.generateSignature(chaveiro.getChavePrivada(), arquivo);
				System.out.println("signature = "+signature);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
