/*
 * Builds a FHIR R4 Coverage for statutory health insurance from plain strings and a Patient. The
 * constructor stores the inputs and creates one empty Coverage. createCoverage then fills it
 * through a fixed chain of private convert steps and returns that same object. Each step only adds
 * or sets fields, so the instance is meant to be used for a single createCoverage call. A second
 * call would give a new id and append every extension and payor again.
 */
package com.dalmeto.eRezeptServices;

import ca.uhn.fhir.model.api.TemporalPrecisionEnum;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Coverage;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Period;
import org.hl7.fhir.r4.model.Reference;

public class ERezeptCoverage {

	/**
	 * Raw input codes, copied unchanged into the resource; only the blank-default logic in
	 * convertExtension touches them.
	 */
	private String dmp_Kennzeichnung;
	private String besondere_Personengruppe;
	private String versichertenArt;
	private String kostentraeger;
	private String gueltigBis;
	private String wop;

	/**
	 * Created once in the constructor and filled step by step; every convert method writes into
	 * this shared object.
	 */
	private Coverage coverage;
	private Patient patRef;
	/**
	 * Prefix put directly before "Patient/" in the beneficiary reference, so it needs its own
	 * trailing separator.
	 */
	private String basisURL;
	private String bedruckungsname;

	public ERezeptCoverage(String dmp_kennzeichnung, String besondere_Personengruppe, String versichertenArt, String kostentraeger, String gueltigBis, String wop, Patient patRef, String basisURL, String bedruckungsname) {
		super();
		this.patRef = patRef;
		this.bedruckungsname = bedruckungsname;
		this.dmp_Kennzeichnung = dmp_kennzeichnung;
		this.besondere_Personengruppe = besondere_Personengruppe;
		this.versichertenArt = versichertenArt;
		this.kostentraeger = kostentraeger;
		this.gueltigBis = gueltigBis;
		this.wop = wop;
		this.coverage = new Coverage();
		this.basisURL = basisURL;
	}

	/**
	 * The steps write to separate parts of the Coverage, but their order sets the order of the
	 * extensions in the output.
	 */
	public Coverage createCoverage() {
		convertId();
		convertMeta();
		convertExtension();
		convertStatus();
		convertType();
		convertBeneficiary();
		convertPeriod();
		convertPayor();
		return coverage;
	}

	private void convertId() {
		// A random UUID, so two runs over the same input give resources with different ids.
		this.coverage.setId(UUID.randomUUID().toString());

	}

	private void convertMeta() {
		this.coverage.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_FOR_Coverage|1.0.3");

	}

	private void convertExtension() {
		// Adds four extensions in this order: special person group, DMP mark, insured type, WOP.
		// Each is a Coding with its own code system.
		Extension besPersonenGruppeExtension = new Extension();
		besPersonenGruppeExtension.setUrl("http://fhir.de/StructureDefinition/gkv/besondere-personengruppe");
		Coding besPersonenGruppeCode = new Coding();
		// A null or empty input becomes "00"; any other value passes through without being checked
		// against the code system.
		if (StringUtil.isNullOrEmpty(besondere_Personengruppe)) {
			besPersonenGruppeCode.setCode("00");
		} else {
			besPersonenGruppeCode.setCode(besondere_Personengruppe);
		}
		besPersonenGruppeCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_KBV_PERSONENGRUPPE");
		besPersonenGruppeExtension.setValue(besPersonenGruppeCode);

		this.coverage.getExtension().add(besPersonenGruppeExtension);

		Extension dmpKennzeichenExtension = new Extension();
		dmpKennzeichenExtension.setUrl("http://fhir.de/StructureDefinition/gkv/dmp-kennzeichen");
		Coding dmpKennzeichenCode = new Coding();
		if (StringUtil.isNullOrEmpty(dmp_Kennzeichnung)) {
			dmpKennzeichenCode.setCode("00");
		} else {
			dmpKennzeichenCode.setCode(dmp_Kennzeichnung);
		}
		dmpKennzeichenCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_KBV_DMP");
		dmpKennzeichenExtension.setValue(dmpKennzeichenCode);

		this.coverage.getExtension().add(dmpKennzeichenExtension);

		Extension versichertenartExtension = new Extension();
		versichertenartExtension.setUrl("http://fhir.de/StructureDefinition/gkv/versichertenart");
		Coding versichertenartCode = new Coding();
		// No default here: a null or empty insured type is written exactly as given.
		versichertenartCode.setCode(versichertenArt);
		versichertenartCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_KBV_VERSICHERTENSTATUS");
		versichertenartExtension.setValue(versichertenartCode);

		this.coverage.getExtension().add(versichertenartExtension);

		Extension wopExtension = new Extension();
		wopExtension.setUrl("http://fhir.de/StructureDefinition/gkv/wop");
		Coding wopCode = new Coding();
		if (StringUtil.isNullOrEmpty(wop)) {
			wopCode.setCode("00");
		} else {
			wopCode.setCode(wop);
		}
		wopCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_ITA_WOP");
		wopExtension.setValue(wopCode);

		this.coverage.getExtension().add(wopExtension);

	}

	private void convertStatus() {
		this.coverage.setStatus(Coverage.CoverageStatus.ACTIVE);

	}

	private void convertType() {
		CodeableConcept cc = new CodeableConcept();
		Coding typeCoding = new Coding();
		typeCoding.setSystem("http://fhir.de/CodeSystem/versicherungsart-de-basis").setCode("GKV");
		cc.addCoding(typeCoding);
		this.coverage.setType(cc);
	}

	private void convertBeneficiary() {
		// With no patient, the Coverage simply has no beneficiary and nothing fails.
		if (patRef != null) {
			Reference beneficiaryRef = new Reference();
			// For example, a base of "X/" and patient id "42" give "X/Patient/42".
			beneficiaryRef.setReference(this.basisURL + "Patient/" + patRef.getId());
			this.coverage.setBeneficiary(beneficiaryRef);
		}
	}

	private void convertPeriod() {
		try {
			// Expects gueltigBis as compact digits, so "20251231" becomes an end date of 31 Dec
			// 2025 at day precision.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
			// A null or unparsable date throws here; the catch then leaves the Coverage with no
			// period at all.
			this.coverage.setPeriod(new Period().setEnd(formatter.parse(gueltigBis), TemporalPrecisionEnum.DAY));
		} catch (Exception e) {
			// ignore
		}
	}

	private void convertPayor() {
		Identifier iknrIdentifier = new Identifier();
		iknrIdentifier.setSystem("http://fhir.de/NamingSystem/arge-ik/iknr");
		iknrIdentifier.setValue(kostentraeger);
		iknrIdentifier.setUse(Identifier.IdentifierUse.OFFICIAL);
		// The payor is named only by its IK identifier plus the print name as display text, not by
		// a resource reference.
		coverage.addPayor().setIdentifier(iknrIdentifier).setDisplay(this.bedruckungsname);
	}

}
