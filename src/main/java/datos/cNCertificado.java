package datos;

public class cNCertificado {
    private byte[] LlavePrivadaBinaria;
    private byte[] CertificadoBinario;
    private String password;
    private String noCertificado;

    public void setCertificadoBinario(byte[] binaryStream) {
        this.CertificadoBinario = binaryStream;
    }

    public byte[] getCertificadoBinario() {
        return this.CertificadoBinario;
    }

    public void setLlavePrivadaBinaria(byte[] binaryStream) {
        this.LlavePrivadaBinaria = binaryStream;
    }

    public byte[] getLlavePrivadaBinaria() {
        return this.LlavePrivadaBinaria;
    }

    public void setPassword(String string) {
        this.password = string;
    }

    public String getPassword() {
        return this.password;
    }

    public void setNoSerie(String noCertificado) {
        this.noCertificado = noCertificado;
    }

    public String getNoCertificado() {
        return this.noCertificado;
    }
}
