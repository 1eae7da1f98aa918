/*
 * Debug helpers that walk the signers of a CMS signed-data structure and, for each signer, find
 * the certificates matching its signer identifier. dumpSubjectDNName prints the subject name and
 * serial number of a match to standard output. The two getSignature methods return the signature
 * bytes of a matching certificate and also print them in Base64. Only the last certificate
 * matching a signer is used, and the CertStore lookup needs the BouncyCastle "BC" provider to be
 * registered.
 */
package br.jus.cnj.projudi.util;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Utilitário de exibição de informações de certificados e assinaturas,
 * com finalidade meramente para depuração ("debugger").
 */
public class DumpUtil {
	private static Logger log = Logger.getLogger(DumpUtil.class);
	
	/**
	 * Exibir o subjectDN do certificado usando "getSubjectDN().getName()"
	 * 
	 * @param cms
	 */
	public static void dumpSubjectDNName(CMSSignedData cms) {
		
		try {
			// Needs the "BC" provider registered. Any of the four checked exceptions is logged as
			// fatal and ends the dump.
			CertStore certStore = cms.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore informationStore = cms.getSignerInfos();
			Collection c = informationStore.getSigners();
			for (Iterator it = c.iterator(); it.hasNext();) {
				SignerInformation signerAtual = (SignerInformation) it.next();
				
				Collection certificados = certStore.getCertificates(signerAtual.getSID());
				
				for (Iterator certIt = certificados.iterator(); certIt.hasNext();) {
					X509Certificate cert = (X509Certificate) certIt.next();
					// True only on the final match, so with several matches for one signer just
					// the last is printed. Name and serial are joined with no separator.
					if ( ! certIt.hasNext() ) {
						System.out.println(cert.getSubjectDN().getName() + cert.getSerialNumber());
					}
				}
			}
			
		} catch (CMSException e) {
			log.fatal(e);
		} catch (NoSuchAlgorithmException e) {
			log.fatal(e);
		} catch (NoSuchProviderException e) {
			log.fatal(e);
		} catch (CertStoreException e) {
			log.fatal(e);
		}
	
	}

	/**
	 * Obter a assinatura através da Store de certificados acessada a partir do CMSSignedData
	 * dos parâmetros informados.
	 * 
	 * @param cmsProcessable
	 * @param contentInfo
	 * @return assinatura
	 */
	public static byte[] getSignatureStore(CMSProcessable cmsProcessable, ContentInfo contentInfo) {
		// Wraps the content and the CMS structure, then returns on the first signer that has any
		// matching certificate. Later signers are ignored, and null means no signer matched.
		CMSSignedData cms = new CMSSignedData(cmsProcessable, contentInfo);
		
		Store store = cms.getCertificates();
		
		SignerInformationStore informationStore = cms.getSignerInfos();
		Collection c = informationStore.getSigners();
		for (Iterator it = c.iterator(); it.hasNext();) {
			SignerInformation signerAtual = (SignerInformation) it.next();
			
			Selector selector = signerAtual.getSID();
			Collection certificados = store.getMatches(selector);
			
			for (Iterator certIt = certificados.iterator(); certIt.hasNext();) {
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
				if ( ! certIt.hasNext() ) {
					System.out.println("getSignatureStore signature = " + EncodingUtil.base64Encode(cert.getSignature()));
					// This is the signature the issuer placed on the certificate, not the signer's
					// signature over the content.
					return cert.getSignature();
				}
			}
		}
		
		return null;
	}

	/**
	 * Obter a assinatura através da Store de certificados do CMSSignedData informado.
	 * 
	 * @param cms
	 * @return assinatura
	 */
	public static byte[] getSignatureCMSSignedData(CMSSignedData cms) {
		
		// Same lookup as getSignatureStore, applied to a CMSSignedData that is already built.
		Store store = cms.getCertificates();
		
		SignerInformationStore informationStore = cms.getSignerInfos();
		Collection c = informationStore.getSigners();
		for (Iterator it = c.iterator(); it.hasNext();) {
			SignerInformation signerAtual = (SignerInformation) it.next();
			
			Selector selector = signerAtual.getSID();
			Collection certificados = store.getMatches(selector);
			
			for (Iterator certIt = certificados.iterator(); certIt.hasNext();) {
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
				if ( ! certIt.hasNext() ) {
					
					System.out.println("getSignatureCMSSignedData signature = " + EncodingUtil.base64Encode(cert.getSignature()));
					return cert.getSignature();
				}
			}
		}
		
		return null;
	}

}
