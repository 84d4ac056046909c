/*
 * Mutable holder for hardware identifiers (hardware, old hardware, CPU, VGA, memory) and the name
 * of the class that supplied them. Each value starts as "N/A" until its setter is called. toString
 * renders them as labelled lines.
 */
package beldetia.license;

class HardwareDescriptor {

    /**
     * Default for every field, so an unset value prints as N/A rather than null; setters do no
     * checks and can overwrite it with null, which then prints as "null".
     */
    private static final String NOT_AVAILABLE = "N/A";
    private String hardwareId = NOT_AVAILABLE;
    private String oldHardwareId = NOT_AVAILABLE;
    private String cpuId = NOT_AVAILABLE;
    private String vgaId = NOT_AVAILABLE;
    private String memoryId = NOT_AVAILABLE;
    private String hardwareInformationProviderCls = NOT_AVAILABLE;

    public String getHardwareId() {
        return hardwareId;
    }

    public String getOldHardwareId() {
        return oldHardwareId;
    }

    public String getCpuId() {
        return cpuId;
    }

    public String getVgaId() {
        return vgaId;
    }

    public String getMemoryId() {
        return memoryId;
    }

    public String getHardwareInformationProviderCls() {
        return hardwareInformationProviderCls;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setOldHardwareId(String oldHardwareId) {
        this.oldHardwareId = oldHardwareId;
    }

    public void setCpuId(String cpuId) {
        this.cpuId = cpuId;
    }

    public void setVgaId(String vgaId) {
        this.vgaId = vgaId;
    }

    public void setMemoryId(String memoryId) {
        this.memoryId = memoryId;
    }

    public void setHardwareInformationProviderCls(String hardwareInformationProviderCls) {
        this.hardwareInformationProviderCls = hardwareInformationProviderCls;
    }

    @Override
    public String toString() {
        // Labels are padded to one width so values line up in a column; every line, the last
        // included, ends with a newline.
        StringBuilder sb = new StringBuilder();
        sb.append("Hardware ID:       ").append(hardwareId).append("\n");
        sb.append("Old hardware ID:   ").append(oldHardwareId).append("\n");
        sb.append("CPU ID:            ").append(cpuId).append("\n");
        sb.append("VGA ID:            ").append(vgaId).append("\n");
        sb.append("Memory ID:         ").append(memoryId).append("\n");
        sb.append("Hw provider class: ").append(hardwareInformationProviderCls).append("\n");
        return sb.toString();
    }
}
