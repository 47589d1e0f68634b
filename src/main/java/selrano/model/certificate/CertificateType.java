/*
 * Maps DSS signature qualification levels onto a smaller set of display categories, each holding
 * the user-facing label that toString returns. IsQualified decides which categories count as
 * qualified, and convertFromQualification folds the DSS enum into these constants.
 */
package selrano.model.certificate;

import eu.europa.esig.dss.validation.SignatureQualification;

public enum CertificateType {
    QESIG("Kvalifikovaný elektronický podpis"),
    QESEAL("Kvalifikovaná elektronická pečať"),
    QES("Kvalifikovaný elektronický podpis alebo pečať"),
    ADESIG("Zdokonalený elektronický podpis"),
    ADESEAL("Zdokonalená elektronická pečať"),
    ADES("Zdokonalený elektronický podpis alebo pečať"),
    INDETERMINATE("Neurčitý");

    private final String text;

    CertificateType(String text) {
        this.text = text;
    }

    public String toString() {
        return this.text;
    }

    /**
     * True only for QESIG, QESEAL and QES; every advanced or indeterminate type gives false. A
     * null type throws NullPointerException from the switch.
     */
    public static boolean IsQualified(CertificateType type){
        switch (type){
            case QESIG:
            case QES:
            case QESEAL:
                return true;
            default:
                return false;
        }}

    /**
     * The _QC variants collapse onto their plain forms, so ADESIG_QC and ADESIG both give ADESIG.
     * Any other qualification falls to INDETERMINATE, and null throws NullPointerException.
     */
    public static CertificateType convertFromQualification(SignatureQualification qualification){
        switch (qualification){
            case QESIG:
                return CertificateType.QESIG;
            case QESEAL:
                return CertificateType.QESEAL;
            case QES:
                return CertificateType.QES;
            case ADESIG_QC:
            case ADESIG:
                return CertificateType.ADESIG;
            case ADESEAL_QC:
            case ADESEAL:
                return CertificateType.ADESEAL;
            case ADES_QC:
            case ADES:
                return CertificateType.ADES;
            default:
                return CertificateType.INDETERMINATE;
        }
    }
}
