/*
 * Writes an ExportConfig bean to a file as formatted XML and reads it back with JAXB. Each call
 * builds a fresh JAXBContext for the concrete config class.
 */
package beldetia.ijc.export.api;

import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.helper.EmptyExportConfig;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;

/**
 * A util class to read/write {@link ExportConfig} beans to files.
 */
public final class ExportConfigPersister {

    /**
     * do not instantiate
     */
    private ExportConfigPersister() {
    };

    public static void serialize(ExportConfig config, File file)
            throws JAXBException {

        // The context is bound to the runtime class of config, so the subclass's own properties
        // are written, not only those of ExportConfig.
        JAXBContext jaxbContext = JAXBContext
                .newInstance(config.getClass());

        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        // output pretty printed
        jaxbMarshaller.setProperty("jaxb.formatted.output", true);

        jaxbMarshaller.marshal(config, file);
    }

    public static ExportConfig deserialize(
            Class<? extends ExportConfig> configClass, File file)
            throws JAXBException {

        JAXBContext jaxbContext;
        // With no class given, the file is read as an EmptyExportConfig.
        if (configClass == null) {
            jaxbContext = JAXBContext
                    .newInstance(EmptyExportConfig.class);
        } else {
            jaxbContext = JAXBContext.newInstance(configClass);
        }

        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // Whatever root object JAXB returns is cast to ExportConfig.
        return (ExportConfig) jaxbUnmarshaller.unmarshal(file);
    }
}
