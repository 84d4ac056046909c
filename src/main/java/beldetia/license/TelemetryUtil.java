/*
 * Derives hardware fingerprints for license telemetry using the OSHI library. The baseboard's
 * manufacturer, model, version and serial are concatenated and hashed with SHA-512 into lowercase
 * hex; the V1 id also mixes in and prefixes the host name. getHardwareDescriptor bundles both ids
 * with separate hashes of the graphics cards, physical memory and CPU identity. Each hardware
 * probe catches any Throwable and logs it at FINE. The single-value probes then return N/A, while
 * the descriptor keeps whatever fields were already filled.
 */
package beldetia.license;

import beldetia.common.util.Lazy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;

class TelemetryUtil {

    private static final Logger log = Logger.getLogger("cxl.license.telemetry");

    private static final Level logLevel = Level.FINE;

    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Both ids are computed by calculateHardwareId through Lazy holders; V1 passes true to include
     * the host name, V2 passes false.
     */
    private static final Lazy<String> HARDWARE_ID_V1 = Lazy.of(() -> calculateHardwareId(true), Lazy.OnFailure.RETRY);
    private static final Lazy<String> HARDWARE_ID_V2 = Lazy.of(() -> calculateHardwareId(false), Lazy.OnFailure.RETRY);

    private TelemetryUtil() {
    }

    static String getHardwareIdV1() {
        return HARDWARE_ID_V1.get();
    }

    static String getHardwareIdV2() {
        return HARDWARE_ID_V2.get();
    }

    /**
     * Example: on host build01, V1 yields build01@ followed by 128 hex digits, the SHA-512 of the
     * baseboard text with build01 appended; V2 yields only the 128 hex digits of the baseboard
     * text alone.
     */
    private static String calculateHardwareId(boolean includeHostName) {
        try {
            final SystemInfo systemInfo = new SystemInfo();
            final Baseboard baseboard = systemInfo.getHardware().getComputerSystem().getBaseboard();
            final MessageDigest digest = getMessageDigest();
            final String motherboardId = baseboard.getManufacturer() +
                    baseboard.getModel() +
                    baseboard.getVersion() +
                    baseboard.getSerialNumber();
            if (includeHostName) {
                String hostName = systemInfo.getOperatingSystem().getNetworkParams().getHostName();
                return hostName + "@" + getHash(motherboardId + hostName, digest);
            }
            return getHash(motherboardId, digest);
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: calculateHardwareId", t);
            return NOT_AVAILABLE;
        }
    }

    private static MessageDigest getMessageDigest() {
        try {
            // A missing algorithm is rethrown unchecked; every caller invokes this inside a try
            // that catches Throwable.
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getHash(CharSequence cs, MessageDigest digest) {
        // getBytes uses the platform default charset, so non-ASCII text can hash differently under
        // different defaults; digest resets the MessageDigest, which lets one instance be reused
        // for the next hash.
        byte[] hash = digest.digest(cs.toString().getBytes());
        return bytesToHex(hash);
    }

    static HardwareDescriptor getHardwareDescriptor() {
        HardwareDescriptor data = new HardwareDescriptor();
        // Both ids are set before the try block, so they are present even when the other probes
        // fail.
        data.setHardwareId(getHardwareIdV2());
        data.setOldHardwareId(getHardwareIdV1());
        try {
            final SystemInfo systemInfo = new SystemInfo();
            final HardwareAbstractionLayer hardware = systemInfo.getHardware();

            final MessageDigest digest = getMessageDigest();

            data.setVgaId(getVgaId(hardware.getGraphicsCards(), digest));
            data.setMemoryId(getMemoryId(hardware.getMemory(), digest));
            data.setCpuId(cpuId(hardware.getProcessor(), digest));
            // Records which hardware layer implementation OSHI returned, as the text form of its
            // class.
            data.setHardwareInformationProviderCls(hardware.getClass().toString());
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: getHardwareDescriptor", t);
        }
        return data;
    }

    private static String cpuId(CentralProcessor processor, MessageDigest digest) {
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            final CentralProcessor.ProcessorIdentifier proc = processor.getProcessorIdentifier();
            stringBuilder
                    .append(proc.getModel())
                    .append(proc.getName())
                    .append(proc.getVendor());

            return getHash(stringBuilder, digest);
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: cpuId", t);
            return NOT_AVAILABLE;
        }
    }

    private static String getMemoryId(GlobalMemory globalMemory, MessageDigest digest) {
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            final List<PhysicalMemory> memories = globalMemory.getPhysicalMemory();
            // Sorting makes the hash independent of the order in which modules are reported;
            // modules with the same manufacturer keep their reported order because List.sort is
            // stable.
            memories.sort(Comparator.comparing(PhysicalMemory::getManufacturer));

            for (PhysicalMemory memory : memories) {
                stringBuilder.append(memory.getManufacturer())
                        .append(memory.getMemoryType())
                        .append(memory.getCapacity());
            }
            return getHash(stringBuilder, digest);
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: getMemoryId", t);
            return NOT_AVAILABLE;
        }
    }

    private static String getVgaId(List<GraphicsCard> graphicsCards, MessageDigest digest) {
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            // Sorted by name so that the hash does not depend on the order of enumeration, as with
            // the memory id.
            graphicsCards.sort(Comparator.comparing(GraphicsCard::getName));
            for (GraphicsCard card : graphicsCards) {
                stringBuilder.append(card.getName())
                        .append(card.getVendor())
                        .append(card.getDeviceId());
            }
            return getHash(stringBuilder, digest);
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: vgaId", t);
            return NOT_AVAILABLE;
        }
    }

    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff maps a negative byte to 0 through 255, and single digits are
            // padded, so 0x0a becomes 0a and every byte gives exactly two characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    static String getHostName() {
        try {
            SystemInfo si = new SystemInfo();
            return si.getOperatingSystem().getNetworkParams().getHostName();
        } catch (Throwable t) {
            log.log(logLevel, "Exception in: getHostName", t);
            return NOT_AVAILABLE;
        }
    }

    static String getUUID() {
        // Removing the dashes leaves the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
