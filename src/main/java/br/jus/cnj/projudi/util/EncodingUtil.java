package br.jus.cnj.projudi.util;

import org.bouncycastle.util.encoders.Base64;

/**
 * Codificação dos dados binários enviados à página e impressos.
 */
public class EncodingUtil {

	/**
	 * Base64 simples, numa única linha.
	 */
	public static String base64Encode(byte[] dados) {
		return new String(Base64.encode(dados));
	}
}
