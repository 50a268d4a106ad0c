/*
 * Command-line entry point that reads one JSON argument, runs the action it names, and prints a
 * JSON result and then "END" to standard output before exiting with status 0. Each action except
 * signBundle first fetches an access token through ERezeptTIAuthentifizierung.getAccessToken.
 * signBundle instead hands the connection settings to ERezeptTIConnectorMessenger. Fachdienst
 * calls go through ERezeptFachdienstMessenger, and their checked exceptions become an "error" key
 * rather than ending the run. If no JSON object can be parsed, a fixed configuration fetches a
 * token, creates a task and prints the task fields and the token.
 */
package com.dalmeto.eRezeptServices;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Task;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ERezeptServicesInterface {

	public static void main(String[] args) {
		
		 // register BouncyCastle as the first security provider
	     Security.insertProviderAt(new BouncyCastleProvider(), 1);
	     // Stays null when parsing fails, and that null is what selects the fixed-configuration
	     // branch further down.
	     JSONObject json = null;
	     System.out.println("Starte jar with args: " + args.length);      
		 
	     // parse the first argument as json
	     try {
	    	 // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, and a top-level
	    	 // JSON array fails the cast. The generic catch takes both, so either case falls
	    	 // through to the fallback branch.
	    	 json = (JSONObject) new JSONParser().parse(args[0]); 
			} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();
		}
	    if (json!=null) {
		    
		    // parse all parameters from json and generate response

		    String action = (String)json.get("action");
		    // json-simple maps JSON true and false to Boolean. An absent key gives null here, and
		    // nothing checks it at this point.
		    Boolean useConnector = (Boolean)json.get("useConnector");
		    // json-simple parses integral numbers as Long, so the value is unboxed to long and
		    // then narrowed to int: 3 becomes Long 3, then int 3. A missing key throws
		    // NullPointerException, which nothing here catches, so the run ends without printing
		    // any JSON.
		    Integer tlsModus = (int)(long)(Long)json.get("tlsModus");
		    String certificate = (String)json.get("certificate");
		    String clientCert = (String)json.get("clientCert");
		    String clientCertPwd = (String)json.get("clientCertPwd");
		    String ip = (String)json.get("ip");
		    // The port must arrive as a JSON number. For example, 443 becomes the string "443". A
		    // quoted port fails the Long cast.
		    String port = ((Long) json.get("port")).toString();
		    String clientID = (String)json.get("clientID");
		    String mandantID = (String)json.get("mandantID");
		    String workspaceID = (String)json.get("workspaceID");
		    String accessToken = (String)json.get("accessToken");
		    // The caller's token is handed to the static holder before any action runs. signBundle
		    // and unknown actions rely on it, because they never fetch a fresh token.
		    ERezeptTIAuthentifizierung.setAccessToken(accessToken);
		    
		    // Collects every output key, and is printed as one JSON line whichever branch ran.
		    JSONObject ret = new JSONObject();
		    
		    // A missing action throws NullPointerException here. An unrecognised action matches no
		    // branch, so the output holds only accessToken.
		    if (action.equals("getAccessToken") ) {
		    	
			     accessToken = ERezeptTIAuthentifizierung.getAccessToken(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);  	
			     ret.put("accessToken", accessToken);
			     
		    } else if (action.equals("signBundle")) {
		    	
		    	 String bundle = (String)json.get("bundle");
		    	 
		 		// Connector settings are passed to the constructor, and the bundle string is the
		 		// only input to signBundle. No checked exceptions are caught in this branch.
		 		ERezeptTIConnectorMessenger tiMessenger = new ERezeptTIConnectorMessenger(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);
				String signedBundle = tiMessenger.signBundle(bundle);
				ret.put("signedBundle", signedBundle);
		    			    	
		    } else if (action.equals("rezeptEinstellen")) {
		    	
		    	 String signedBundle = (String)json.get("signedBundle");
		    	 String accessCode = (String)json.get("accessCode");
		    	 String taskID = (String)json.get("taskID");
		 	     ERezeptFachdienstMessenger erfm = new ERezeptFachdienstMessenger();
			     // The token is fetched outside the try, so anything getAccessToken throws is not
			     // turned into the "error" key below.
			     accessToken = ERezeptTIAuthentifizierung.getAccessToken(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);	
	               
				try {
			     erfm.eRezeptEinstellen(accessToken, accessCode, signedBundle, taskID);
				} catch (InvalidKeyException | ParseException | NoSuchAlgorithmException
						| InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchPaddingException
						| IllegalBlockSizeException | BadPaddingException | CertificateException | IOException e) {
					e.printStackTrace();
					// After an error the run still goes on to print the result with accessToken
					// and "END".
					ret.put("error", e.getLocalizedMessage());
				}
			     
		    } else if (action.equals("rezeptLoeschen")) {
		    	
		    	 String accessCode = (String)json.get("accessCode");
		    	 String taskID = (String)json.get("taskID");
		 	     ERezeptFachdienstMessenger erfm = new ERezeptFachdienstMessenger();
			     // Same order as rezeptEinstellen: fetch the token first, then delete using the
			     // access code and task ID taken from the input.
			     accessToken = ERezeptTIAuthentifizierung.getAccessToken(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);	
              
				try {
			     erfm.eRezeptloeschen(accessToken, accessCode, taskID);
				} catch (InvalidKeyException | ParseException | NoSuchAlgorithmException
						| InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchPaddingException
						| IllegalBlockSizeException | BadPaddingException | CertificateException | IOException e) {
					e.printStackTrace();
					ret.put("error", e.getLocalizedMessage());
				}
			     
		    } else if (action.equals("getTask")) {
			     
			     accessToken = ERezeptTIAuthentifizierung.getAccessToken(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);	

			     ERezeptFachdienstMessenger erfm = new ERezeptFachdienstMessenger();

				try {
					// Creates a new prescription task on the Fachdienst. The null checks below
					// cover a null return.
					Task fhirTask = erfm.createErezept(accessToken);
					String rezeptIdForBundle = null;
					String accessCode = null;
					String taskId = null;
					
					if (fhirTask != null) {
						// Takes the second "/"-separated segment of the resource id, so "Task/abc"
						// yields "abc". An id without "/" throws ArrayIndexOutOfBoundsException,
						// which the multi-catch does not cover.
						taskId = fhirTask.getId().split("/")[1];
					}
					
					if (fhirTask != null) {
						// Identifiers are matched by their system URI. If a system repeats, the
						// last value wins, and an identifier with a null system throws
						// NullPointerException.
						for (Identifier identifier : fhirTask.getIdentifier()) {
							if (identifier.getSystem().equals("https://gematik.de/fhir/NamingSystem/PrescriptionID")) {
			    				rezeptIdForBundle = identifier.getValue();
			    			} else if (identifier.getSystem().equals("https://gematik.de/fhir/NamingSystem/AccessCode")) {
			    				accessCode = identifier.getValue();
			    			}
						}
					}
    			    
	    			// The three values are written only together, so the caller gets either a
	    			// complete taskID, referenceID and accessCode triple or none of them.
	    			if (taskId != null && rezeptIdForBundle != null && accessCode != null) {
	    				ret.put("taskID", taskId);    				
	    				ret.put("referenceID", rezeptIdForBundle);
	      				ret.put("accessCode", accessCode);
					}
         
				} catch (InvalidKeyException | ParseException | NoSuchAlgorithmException
						| InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchPaddingException
						| IllegalBlockSizeException | BadPaddingException | CertificateException | IOException e) {
					e.printStackTrace();
  	  				ret.put("error", e.getLocalizedMessage());
				}
		   	
	    	}

		    // Written for every action. For getAccessToken this repeats the value already put
		    // above, and for signBundle it echoes the input token.
		    ret.put("accessToken", accessToken);
		    
		    System.out.println(ret.toJSONString());
   	     	// Printed after the JSON line as an end marker for whatever reads this process's
   	     	// output.
   	     	System.out.println("END");
	  		// Flushes before System.exit so that buffered output is not lost when the JVM stops.
	  		System.out.flush(); 	    
			System.exit(0); 
	    } else {
			// Fixed connection settings, used only when no JSON argument could be parsed.
			Boolean useConnector = false;
		    Integer tlsModus = 3;
		    // Base64 text passed as the certificate argument, exactly as the JSON field would
		    // supply it.
		    String certificate = "MIIFFjCCA/6gAwIBAgIDEzylMA0GCSqGSIb3DQEBCwUAMIGEMQswCQYDVQQGEwJERTEfMB0GA1UECgwWZ2VtYXRpayBHbWJIIE5PVC1WQUxJRDEyMDAGA1UECwwpS29tcG9uZW50ZW4tQ0EgZGVyIFRlbGVtYXRpa2luZnJhc3RydWt0dXIxIDAeBgNVBAMMF0dFTS5LT01QLUNBMjcgVEVTVC1PTkxZMB4XDTIwMDcyODA4NDExOVoXDTI1MDcyNzA4NDExOFowgc0xCzAJBgNVBAYTAkRFMRwwGgYDVQQIDBNOb3JkcmhlaW4tV2VzdGZhbGVuMQ4wDAYDVQQHDAVFc3NlbjEOMAwGA1UEEQwFNDUxMzgxGzAZBgNVBAkMEkt1cmbDvHJzdGVuc3RyLiA1ODE7MDkGA1UECgwyc2VjdW5ldCBTZWN1cml0eSBOZXR3b3JrcyBBRyBURVNULU9OTFkgLSBOT1QtVkFMSUQxJjAkBgNVBAMMHTgwMjc2ODgzNjYwMDAwMDAyODY0LTIwMjAwNzI4MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyPTvJIUR5AV5ZObT/Si1xFRwyiTReXpCC2h1Xm/vicqF43pcCuR28mYvNlKO4K2RLuqg1RjjzaeaD+i02CdB8Ay1PF+bUZrhLryfBvznzD41Il/YlukFT9WeEsVig6xIyGuNi6m9l6/VP15POi38Edc9xxNdLUZEMgrJc6XD0rs1PLZaZyRBiqIzzN4nxQcS5H6VLceBFIFRNLpi/f51swEvDQh4nvCauGP4s32ToAPnvDcQ9cAxIQuM0n5tV0Dhvx+LjKoKubhNA+fqfpgVO+RHS8NV4DZYq6oVifM5EKGBDi01j/ojao0TGoVgTrAc87RJlW1riF6iGD7V6yAVnQIDAQABo4IBRDCCAUAwHQYDVR0OBBYEFPH9xTNqaAy1iyRB9ZOh7M8/F8WgMB8GA1UdIwQYMBaAFH1tZEPFifAEp2LZAGrrZMxe7Xd0MEsGCCsGAQUFBwEBBD8wPTA7BggrBgEFBQcwAYYvaHR0cDovL29jc3AtdGVzdHJlZi5rb21wLWNhLnRlbGVtYXRpay10ZXN0L29jc3AwDAYDVR0TAQH/BAIwADAOBgNVHQ8BAf8EBAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMCAGA1UdIAQZMBcwCgYIKoIUAEwEgSMwCQYHKoIUAEwETzAbBgNVHREEFDASghBrb25uZWt0b3Iua29ubGFuMDUGBSskCAMDBCwwKjAoMCYwJDAiMBUME0Fud2VuZHVuZ3Nrb25uZWt0b3IwCQYHKoIUAEwEZzANBgkqhkiG9w0BAQsFAAOCAQEAhHIzVAypHGtSdS7JWclo3vd6fmv3J5G/bSgCmJ0SyuCfR56zfFf4eginK3bbyXW5y8zDO9hELcmpTRtUYv2HHidIcAYCiD2HFZMocL1uN82IiIWRByLcWXopX58x8kDMWj1fMtsJbIqGvrVVS1SJfV/EBok1GYTloRVkMKAqi1FvtD39bSTRxOaGeqbv/fQAEvW81Fa32fNeNks9UmfGA0UxvEKj0SvXBdIgKU8Uc0GRDt301OYV2jyIzkBK/lFfl+EiSpeCV24QNsrXO3/Wau5tyrjz+hv8Zj4cvaUKav8wD8i528JWoK5qNPC+l3TJJLAX8lv6MYdDhxqVUpnYaw==";
		    // Base64 text passed as the client certificate argument, exactly as the JSON
		    // clientCert field would supply it.
		    String clientCert = "MIACAQMwgAYJKoZIhvcNAQcBoIAkgASCA+gwgDCABgkqhkiG9w0BBwGggCSABIID6DCCBVIwggVOBgsqhkiG9w0BDAoBAqCCBPswggT3MCkGCiqGSIb3DQEMAQMwGwQUefRevQNm1N9ZlimxgKf4HWCD/w0CAwDIAASCBMhY7kp7EjPJn7cZ2Bp0qGiFTUugYiHZ9Rp1nVOAEHoZEK9vydDmVksFJi9VKl5T+lrWN3M/Ng7QBeGXrs/TIRes8x9d+7tOb/b8hN881/iS/ylKWW0JZXdycHNwFq9BQYhLblMT1vWUIWSdTKmmS3rd0+s1r8mNQrY2GDZs8dH/MS4PhLuZ2e9G0L4sIcMVWjb8C8XhZA9aSdxX/m1SxztKBeGVcUvJS/cGemTNBmTE+l5rpoVmb1DwYySUZEHZTdQ5eMskPKKLnOqXT5duAmVV//9V1lJY1T0MEwMp9mI57VlMHrcpX/GMu5D1/aL+1jX5oMarHcQgZjJCmOkoYfrKPWPrhYcYqW32QNa8JvfXh9zRlfV2jSzaDjZjmO9jbueuv4LvRygx3aKIv+PxbJ2URg2BO9X9TvmpPsKl9+qCTrH9B+gdBCwzQKAjpNjFu1buiTheyEHdQHPU05lUgfrbgDQiAbRQXhoB5Fw+SDh7W2RLcwUGKKvnRCVnN4RElI/TzuJLZKm+HSBEDjwwG1egxGwgFAI2S4pM2A4rsXe8Ka6Mrj6oa2D793oow3gsrVKfUyyqfAXk9fjVO2E+Oc/rN+kcmpqgDNFusuY4kAbjwXUQN6RgMIBJBLrbax9+VpXHSxivRF7FbWR6NBXwXrNg9uDFdyVDO+gqu2Re/sbUzVjeSuSed2vzpqZAGj0DupHuY7WCphWYbnQtYT387snT3UAfidHUQBWr7g7UoqvqVtWJsaa/WvGh8PnTRJ/D1Iz6ss64HXsDpSTaXMrjH1kD7LO1+S/S3BO7XWOVxXmEeE1gU+RqBi3rESZiLuDx62GWBdm8vEFcu16Z4gEvNDYaWVbAn9KaPY0bE7Z+CV8XCzmPfEQVedldKQYEEeMDXO39e5BLw4x8Pu3HI91WvT0Ihx4PZOEmege/FAM+VTiM0pIzXQJRCAq4kG1cC5uig4KsSSP+AhY1BxG9EXqSHjALQgSVNckIKPO3zqQ43AIPL5XzrIPvE/VzemJlCE6UdcjcYHwhwzOIavj+FLWH+RJFXBr8ClsE9lp/LuKl5KUijWuaFMCVbbqctwsIcQzV1cnYwI0uqwsSGmtu49q8YIQV5vOhUuCLh/ePqylFVjqDat0uHOCvNGTmnt5J1n16bMwUyb4gLiRmRkTSGFDMGxU5uZaxpO714mp+6dILpvhHwF68ddqOBIID6KEUSJfFG+kkBG+DEV8/lqvtn/W+qIdfBIIBbthQMxEmLjKSRb4fXcYt9MOd+rukMBemp8ECstjFsJJrOcdLYk/HBIHNZ7EFmZ0o52+3tktkMDOpbkw0USVYomGuMf2Am3LXe3ol9puvcG73BY/eUcEoQ8N78QPIy8cZkQl/1Bc3OwRT82p5dLi7QH85dmsWNcvO6QgiKKiW48y/vhYB4EKSmq/n1wskmqPzegpz0rDaEzSqRPEZoalsGl5vve2hDtO1zbZgso3Avs4Mdz3owUnf+sLeZ5TOIQfQ3SHbKhz+Y/VUs8cIBparU2pQAvTYbEHjTqtbxLe7Chgr8GaJCYMTGt2SLmXw5C7U9/l9KWdiI8l1zgxta45Xq0iNFxQvlQCm/VoXkMGWKae/ZqvJSRozmTl0VVuZJ5o02DZFUXTcRmWebGxfVjFAMBkGCSqGSIb3DQEJFDEMHgoAdgBhAGwAaQBkMCMGCSqGSIb3DQEJFTEWBBQ7++q3kWj2TV3+LatxREb8ChmNwQAAAAAAADCABgkqhkiG9w0BBwaggDCAAgEAMIAGCSqGSIb3DQEHATApBgoqhkiG9w0BDAEGMBsEFPyAPCE+vO7VFYjj/6S+eEUj/RZoAgMAyACggASCA+jg2A2m632jBHaClM0zvoVS1woCTrhG4Wez2wenT/kuTkyvuw+9nS52LrzN2XP2RoETpE7xFpmMCgYV/6iNkKxum71O5UU1nS20ogSb0yI635pcTUEYL++Ip+ErdkXvnMV2T05HZNi2I+MJUcm7xpglKWFZDRvLOp1Ss4TRJcfAMRFTUlbgQ15sLVm3KA+M8p/ujAqMABmX6fqJ9ug/hLjsy30/4cm9WXovhKOpWp8azl/AK79aza7OJoESAvWT6p4k4O1BBfH9buYL2+6yOdf2a6+yNAs1vOBiflotaHMf7RoXoVZCsPvwKiQ/xT71vsfZb5LAZ2zdL2ka/EDTBCBeFX3jvdVDonEHOJP2RFj4DW/f9JNp0Ypz9U/PrhPQyA75cWcWXbv0B2RRC3gEYRGEp/HYh6AShnlix82xyejghMOyzXEB3O+CfhkaANBH4dI3cgZQ5S3zzqZ0nGcZfjk/C8LaaoDttA1y0WnyXoLAGdvDYMwUZ/JhjKbPHFZimb8Wnah+wBjBQQ317cPloWaP3Gw4kclVEfgpNqY3+DMz6Jo+r0tmjCFbz+Xct+a7W3ipslm+QqvgLQUISB6wDbPxj2kZZkic+a6QJXpFjIVeozF6HFavx+g4GrvZTkHrV9JmWgkX9JjIkQ7QKwXekmD3lCpRrAxMkQl8MFEzdiyyk6O2zexS0bMEggH3GTfuvruSwe6FWwIYBM38+JDVKgCb2XSNFo12IPu+7HBN9l3cN/37MIcWE24pNeZi0STQoPBsKg0BTAGCjC2ZyQHLES7Jg3nDryIHpmEFaf5kgGo94ewnrOu8AmhCMOEqtQ5CXu6WsOX7UmDdfTAe1wOuu1rFy2yqoA4V/Sdp+zpbR4oTEjxTpGtYYuAT8LgfNZoAW20dpOaQz+OEnBF2kDNHHq+FWtqbsizvhSrQHjVd30Sc5JMymDvMOVshJF6AzcwoC9ojEQXA2ciEQ3XvM+YO/tV78w2GIjcB2w4w0tZEBrc7h7+8JCpML/uknnNqpStP6YIbutF4M26DUxKwRI7iBT9hGL4VNp9aYz96OZBEGEH6UoutfUJNtKd5wM/F0ZqVJBDpfW5RiicRcVCc07hg2NvGpzqsmOsuyf0/HvT2EzrwfIf28QkAVbPCROzK560+au56wD6PwgbTMByvXJq94AGkpr+De0DecXyALQ+6d1ep0t04IyZA/MI32lNhrCkEDMQ8kefRtmk3phg6528zzwjYYhugxi0zSA5ztcannVykQ4xp934EIjSq2occSM7GM/EWeCEM7uU9xFNXP2QzyF1HVelBi9b6jcqgVx1OnfM/l/l57F8RQOfp+ohK9gQI8OqqypBc/KEAAAAAAAAAAAAAAAAAAAAAAAAwPjAhMAkGBSsOAwIaBQAEFKH928O9Cxhk0LQr98Saw3BZmAzYBBQjaoa/3M1dyMQ6w/kE6czCSMmlEAIDAZAAAAA=";
		    String clientCertPwd = "<CLIENT_CERT_PASSWORD>";
		    String ip = "10.100.9.166";
		    String port = "443";
		    String clientID = "CLIENTSYSTEM2";
		    String mandantID = "TOMEDO2RU";
		    String workspaceID = "TESTUMGEBUNG2";
		    
		    // Unlike the JSON path, the token is not first stored through setAccessToken.
		    String accessToken = ERezeptTIAuthentifizierung.getAccessToken(useConnector, tlsModus, certificate, clientCert, clientCertPwd, ip, port, clientID, mandantID, workspaceID);
		    
		    System.out.println("AccessToken: " + accessToken);
		 
		    
		    ERezeptFachdienstMessenger erfm = new ERezeptFachdienstMessenger();
    	     
			try {
				// Uses the same task-creation and identifier extraction as the getTask action.
				Task fhirTask = erfm.createErezept(accessToken);
				String rezeptIdForBundle = null;
				String accessCode = null;
				String taskId = null;
				
				if (fhirTask != null) {
					taskId = fhirTask.getId().split("/")[1];
				}
				
				if (fhirTask != null) {
					for (Identifier identifier : fhirTask.getIdentifier()) {
						if (identifier.getSystem().equals("https://gematik.de/fhir/NamingSystem/PrescriptionID")) {
		    				rezeptIdForBundle = identifier.getValue();
		    			} else if (identifier.getSystem().equals("https://gematik.de/fhir/NamingSystem/AccessCode")) {
		    				accessCode = identifier.getValue();
		    			}
					}
				}
				
	   		 	// Stays empty, and prints as {}, unless all three identifiers were found.
	   		 	JSONObject task = new JSONObject();

    			if (taskId != null && rezeptIdForBundle != null && accessCode != null) {
    				task.put("taskID", taskId);    				
      				task.put("referenceID", rezeptIdForBundle);
      				task.put("accessCode", accessCode);
				}
    			
    			System.out.println(task.toJSONString());
    		    // The token follows the task JSON as raw text. This branch prints no "END" marker
    		    // and does not call System.exit.
    		    System.out.println(accessToken);
    			 	     
			} catch (InvalidKeyException | ParseException | NoSuchAlgorithmException
					| InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchPaddingException
					| IllegalBlockSizeException | BadPaddingException | CertificateException | IOException e) {
				// Errors are only printed as a stack trace here; no JSON error key is produced.
				e.printStackTrace();
			}
    	 }
    }
}
