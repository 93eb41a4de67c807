/*
 * Holds a private key and a certificate as raw byte arrays, together with a password and a
 * certificate number, all through plain accessors.
 */
package datos;

public class cNCertificado {
    private byte[] llavePrivadaBinaria;
    private byte[] certificadoBinario;
    private String password;
    private String noCertificado;

    public void setCertificadoBinario(byte[] certificadoBinario) {
        // The array reference is stored as given, not copied, so later changes to the caller's
        // array show through the getter; the same holds for the key.
        this.certificadoBinario = certificadoBinario;
    }

    public byte[] getCertificadoBinario() {
        return this.certificadoBinario;
    }

    public void setLlavePrivadaBinaria(byte[] llavePrivadaBinaria) {
        this.llavePrivadaBinaria = llavePrivadaBinaria;
    }

    public byte[] getLlavePrivadaBinaria() {
        return this.llavePrivadaBinaria;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setNoCertificado(String noCertificado) {
        this.noCertificado = noCertificado;
    }

    public String getNoCertificado() {
        return this.noCertificado;
    }
}
