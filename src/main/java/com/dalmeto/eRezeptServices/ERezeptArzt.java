/*
 * Turns a doctor's data into a FHIR R4 Practitioner with a KBV profile, the LANR identifier, a
 * structured German name and two qualifications. The constructor only stores the values and
 * creates an empty Practitioner. createArzt runs the convert steps in order against that one
 * instance and returns it. The id is taken from arztIdent, so arztIdent must not be null.
 * Comparing arztIdent with abrechnungAufIdent decides which qualification type code is written.
 */
package com.dalmeto.eRezeptServices;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Practitioner;
import org.hl7.fhir.r4.model.StringType;

public class ERezeptArzt {

	private Long arztIdent;
	private Long abrechnungAufIdent;
	private String lanr;
	private String vorname;
	private String nachname;
	private String namenszusatz;
	private String vorsatzwort;
	private String titel;
	private String qualificationType;
	private String fachgruppenBezeichnung;
	private Practitioner fhirArzt;
	
	
	public ERezeptArzt(Long arztIdent, Long abrechnungAufIdent, String lanr, String vorname, String nachname,
			String namenszusatz, String vorsatzwort, String titel, String qualificationType,
			String fachgruppenBezeichnung) {
		super();
		this.arztIdent = arztIdent;
		this.abrechnungAufIdent = abrechnungAufIdent;
		this.lanr = lanr;
		this.vorname = vorname;
		this.nachname = nachname;
		this.namenszusatz = namenszusatz;
		this.vorsatzwort = vorsatzwort;
		this.titel = titel;
		this.qualificationType = qualificationType;
		this.fachgruppenBezeichnung = fachgruppenBezeichnung;
		this.fhirArzt = new Practitioner();
	}
	
	
	/**
	 * Every step after the id and meta steps adds rather than replaces, so calling this twice
	 * doubles the identifiers, names and qualifications.
	 */
	public Practitioner createArzt() {
		convertId();
		convertMeta();
		convertExtension();
		convertIdentifier();
		convertName();
		convertQualification();
		
		return fhirArzt;
	}
	
	
	private void convertId() {
		fhirArzt.setId(arztIdent.toString());
	}
	
	private void convertMeta() {
		fhirArzt.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_FOR_Practitioner|1.0.3");
	}
	
	private void convertExtension() {
		// not used
	}
	
	private void convertIdentifier() {
		Identifier anrIdentifier = new Identifier();
		anrIdentifier.setUse(Identifier.IdentifierUse.OFFICIAL);
		anrIdentifier.setType(new CodeableConcept().addCoding(new Coding().setSystem("http://terminology.hl7.org/CodeSystem/v2-0203").setCode("LANR")));
		anrIdentifier.setSystem("https://fhir.kbv.de/NamingSystem/KBV_NS_Base_ANR");
		anrIdentifier.setValue(lanr);
		fhirArzt.addIdentifier(anrIdentifier);
	}
	
	private void convertName () {
		HumanName name = new HumanName();
		name.setUse(HumanName.NameUse.OFFICIAL); 
		
		if (!StringUtil.isNullOrEmpty(vorname)) {
			// Given names are split on single spaces, so "Anna Maria" gives two given entries, and
			// two spaces in a row give an empty given entry.
			String[] givens = vorname.split(" ");
			for (String given: givens) {
				name.addGiven(given);
			}
		}
	
		// The family text joins the non-empty parts with spaces in the order Namenszusatz,
		// Vorsatzwort, Nachname, and each part also gets its own extension. For example,
		// "Freiherr", "von" and "Stein" give "Freiherr von Stein". If all three parts are empty,
		// the family value is an empty string.
		List<String> nameList = new ArrayList<>();
		StringType family = name.getFamilyElement();
		if (!StringUtil.isNullOrEmpty(namenszusatz)) {
			family.addExtension("http://fhir.de/StructureDefinition/humanname-namenszusatz", new StringType(namenszusatz));
			nameList.add(namenszusatz);
		}
		if (!StringUtil.isNullOrEmpty(vorsatzwort)) {
			family.addExtension("http://hl7.org/fhir/StructureDefinition/humanname-own-prefix", new StringType(vorsatzwort));
			nameList.add(vorsatzwort);
		}

		if (!StringUtil.isNullOrEmpty(nachname)) {
			family.addExtension("http://hl7.org/fhir/StructureDefinition/humanname-own-name", new StringType(nachname));
			nameList.add(nachname);
		}
		family.setValue(String.join(" ", nameList));
		
		if (!StringUtil.isNullOrEmpty(titel)) {			
			// The title becomes a name prefix marked with the ISO 21090 qualifier AC, the code for
			// an academic title.
			StringType prefix = name.addPrefixElement();
			prefix.setValue(titel);
			prefix.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-EN-qualifier", new CodeType("AC"));
		}

		
		fhirArzt.addName(name);
	}
	
	private void convertQualification () {
        Practitioner.PractitionerQualificationComponent typQualification = new Practitioner.PractitionerQualificationComponent();
        
        // Standardcode "00"; der übergebene Qualifikationstyp gilt nur, wenn auf einen anderen Arzt abgerechnet wird
        String code = "00";
        // Example: arztIdent 5, abrechnungAufIdent 7 and qualificationType "03" give the code
        // "03". If abrechnungAufIdent is null or 5, or qualificationType is null, the code stays
        // "00".
        if (abrechnungAufIdent != null && !arztIdent.equals(abrechnungAufIdent)) {
            if (qualificationType != null) {
                code = qualificationType;
            }
        }
        typQualification.getCode().getCodingFirstRep().setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_FOR_Qualification_Type").setCode(code);
        
        
        // The second qualification holds only the free text of the specialty group, with no
        // coding.
        Practitioner.PractitionerQualificationComponent fachgruppeQualification = new Practitioner.PractitionerQualificationComponent();
        fachgruppeQualification.getCode().setText(fachgruppenBezeichnung);
		
        // Appended in this order, so the coded type is the first qualification and the specialty
        // text the second.
        fhirArzt.getQualification().add(typQualification);
        fhirArzt.getQualification().add(fachgruppeQualification);
		
	}

}
