/*
 * Lists the aliases of certificates in the Windows "Windows-MY" store through the SunMSCAPI
 * provider, in an order meant for the user to pick from. listarAliasTokenSmart gathers aliases
 * through preparaListaAliasWindows. That method looks up each certificate with
 * getCertificateByAlias, checks with isRaizIcpBrasil whether it chains to a root in
 * ApplicationContext's trusted list, and files it into one of three buckets with addToList. Each
 * lookup reopens and reloads the store, so nothing is cached between calls. authProviderLogout
 * ends a login on the provider named by PROVIDER_NAME.
 */
package br.jus.cnj.projudi.util;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificadoUtil {

	public static String PROVIDER_NAME = "BC";	// Provedor padrão do BouncyCastle
	public static String OPENSC_LIB = "/usr/lib/opensc-pkcs11.so";	// biblioteca PKCS#11 para o OpenSC


	private static Logger log = Logger.getLogger(CertificadoUtil.class);

	/**
	 * Same as the two-argument form with cargaInicialICPBrasil false, so the secondary and invalid
	 * buckets are appended too.
	 */
	public static String[] listarAliasTokenSmart(boolean somenteICPBrasil){
		boolean cargaInicialICPBrasil = false;
		return listarAliasTokenSmart(somenteICPBrasil, cargaInicialICPBrasil);
	}

	public static String[] listarAliasTokenSmart(boolean somenteICPBrasil, boolean cargaInicialICPBrasil)	{
		List<String> lista = new ArrayList<String>();

		if ("Linux".compareTo(System.getProperty("os.name")) != 0)
			preparaListaAliasWindows(lista, somenteICPBrasil, cargaInicialICPBrasil);
		else
			preparaListaAliasWindows(lista, somenteICPBrasil, cargaInicialICPBrasil);
		
		// Adiciona opção de inserir e atualizar quando a lista não tiver exatamente um certificado
		if (lista.size() != 1) {
			// The placeholder is an ordinary entry, so callers must recognise it. With no
			// certificate the result is just this text; with two certificates it has three
			// entries, with the placeholder last.
			lista.add(" -- Inserir o Cartão A3 e Atualizar -- ");
		}
		return lista.toArray(new String[lista.size()]);
	}

	/**
	 * Acessa o Windows Certificate Store para obter o alias de todos os certificados, ou apenas 
	 * dos considerados ICP-Brasil, contido no repositório.
	 */
	private static void preparaListaAliasWindows(List<String> lista, boolean somenteIcpBrasil, boolean cargaInicialICPBrasil)	{
		try {
			KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null, null);
			Enumeration<String> aliasEnum = ks.aliases();
			ArrayList<String> lstPrincipal = new ArrayList<String>();
			ArrayList<String> lstSecundaria = new ArrayList<String>();
			ArrayList<String> lstTerciaria = new ArrayList<String>();
			while (aliasEnum.hasMoreElements()){
				String aliasKey = aliasEnum.nextElement();
				X509Certificate cert = getCertificateByAlias(aliasKey);
				if (cert != null) {
					X509Certificate[] cadeiaCertificado = (X509Certificate[])ks.getCertificateChain(aliasKey);
					
					// The store's chain for this alias serves as the intermediate certificates
					// when building a path to a trusted root.
					boolean isIcpBrasil = isRaizIcpBrasil(cert, Arrays.asList(cadeiaCertificado));

					// A certificate is skipped only when somenteIcpBrasil is set and it does not
					// chain to a trusted root; otherwise it goes into one of three buckets.
					if (!(somenteIcpBrasil && !isIcpBrasil)) {	 
						boolean isValido = true;
						try {
							cert.checkValidity();
						}catch(CertificateExpiredException cee){
							isValido = false;
						}catch(CertificateNotYetValidException cnyve){
							isValido = false;
						}

						// Valid chained certificates go to lstPrincipal and other valid ones to
						// lstSecundaria. Expired or not-yet-valid ones go to lstTerciaria whatever
						// their chain.
						if (isValido) {
							if (isIcpBrasil)
								addToList(aliasKey, cert, lstPrincipal);
							else
								addToList(aliasKey, cert, lstSecundaria);
						}else
							addToList(aliasKey, cert, lstTerciaria);		
					}
				}
			}

			// Buckets are appended in that order, and with cargaInicialICPBrasil only the first is
			// used. Because lista is filled only here, an exception earlier leaves it untouched.
			lista.addAll(lstPrincipal);
			if(!cargaInicialICPBrasil){
			   lista.addAll(lstSecundaria);
			   lista.addAll(lstTerciaria);
			}

		}catch(Exception ex){
			log.error("Erro ao tentar popular lista de certificados", ex);
		}
	}

	/**
	 * Inserts aliasKey so the list stays ordered by notBefore, newest first, stopping at the first
	 * entry that starts strictly earlier. With entries starting at times 30 and 10, a certificate
	 * starting at 20 lands at index 1, and one equal to an existing start goes after it. If an
	 * entry's alias no longer resolves, the lookup yields null, the error is logged and aliasKey
	 * is not added.
	 */
	private static void addToList(String aliasKey, X509Certificate cert, List<String> list){
		try {
			Date dateIniCert = cert.getNotBefore();
			int idx = 0;
			for (; idx < list.size(); idx++){
				X509Certificate idxCert = getCertificateByAlias(list.get(idx));
				Date dateIniIdxCert = idxCert.getNotBefore();
				if (dateIniCert.after(dateIniIdxCert))
					break;
			}

			list.add(idx, aliasKey);
		}catch(Exception ex) {
			log.error("Erro ao tentar incluir certificado na lista ordenada", ex);
		}
	}

	/**
	 * Returns the certificate whose alias equals chave, but only for key entries whose public key
	 * reports the X.509 format. No match or any error gives null.
	 */
	public static X509Certificate getCertificateByAlias(String chave){
		try{
			KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null, null);
			Enumeration<String> aliasEnum = ks.aliases();
			while (aliasEnum.hasMoreElements()){
				String aliasKey = aliasEnum.nextElement();
				String type = ks.getCertificate(aliasKey).getPublicKey().getFormat();
				if(type.equalsIgnoreCase("X.509") && ks.isKeyEntry(aliasKey)){
					if(aliasKey.equals(chave)){
						return (X509Certificate) ks.getCertificate(aliasKey);
					}			
				}
			}
		}catch(Exception ex) {
			log.error(ex);
		}
		return null;
	}

	public static void authProviderLogout() throws LoginException {
		// Only an AuthProvider (a PKCS#11 one) holds a login; BouncyCastle has none to end.
		Provider provedor = Security.getProvider(PROVIDER_NAME);
		if (provedor instanceof AuthProvider) {
			((AuthProvider)provedor).logout();
		}
	}
	/**
	 * True only when a PKIX path can be built from cert to one of the trusted roots, using
	 * intermediateCerts to fill the chain. Revocation checking is off, and a null root list or any
	 * build failure gives false.
	 */
	private static boolean isRaizIcpBrasil(X509Certificate cert, Collection intermediateCerts) {
		ArrayList<X509Certificate> trustedRootCerts =  ApplicationContext.getInstance().getTrustedRootCerts();
		boolean result = trustedRootCerts != null;

		if (result) {
			try {

				X509CertSelector selector = new X509CertSelector();

				selector.setCertificate(cert);

				Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
				for (X509Certificate trustedRootCert : trustedRootCerts) {
					trustAnchors.add(new TrustAnchor(trustedRootCert, null));
				}

				PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);

				pkixParams.setRevocationEnabled(false);

				// Registers BouncyCastle so the "BC" lookups below resolve; adding a provider that
				// is already installed is ignored, so repeated calls do not stack. These lookups
				// name "BC" literally rather than reading PROVIDER_NAME.
				Security.addProvider(new BouncyCastleProvider());

				CertStore intermediateCertStore = CertStore.getInstance("Collection",
						new CollectionCertStoreParameters(intermediateCerts), "BC");
				pkixParams.addCertStore(intermediateCertStore);

				CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
				builder.build(pkixParams);

			}catch(Exception e) {
				result = false;
			}

		}

		return result;
	}
	
}
