/*
 * Builds a UserTemplateIterator over the stream and returns null instead of throwing when its
 * setup fails with IOException, so callers must check for null.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

public class UserTemplateIteratorFactory implements MoleculeIteratorFactory {
    @Override
    public MoleculeIterator create(InputStream is) {
        try {
            return new UserTemplateIterator(is);
        } catch (IOException e) {
            return null;
        }
    }
}
