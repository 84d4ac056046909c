package beldetia.license;

import com.beldetia.common.annotations.PublicApi;

/**
 * A custom Runtime exception to be thrown when the licensing component fails
 * to acquire a valid license for a given product.
 */

@PublicApi
public class LicenseException extends RuntimeException {

    /**
     * Name of the product used not in accordance with the license.
     */
    private String product = null;

    /**
     * With this constructor, getProduct returns null.
     */
    public LicenseException (String msg) {
        super(msg);
    }

    /**
     * The message is built from the handler singleton's state at this moment, so problems recorded
     * later are not reflected.
     */
    public LicenseException(String product, String env){
        this(LicenseExceptionHandler.getInstance().generateMessage(product));
        this.product = product;
    }

    /**
     * Returns the name of the product used not in accordance with the license,
     * undefined (null) if no product is specified.
     * @return the bad product name
     */
    public String getProduct(){
        return product;
    }
}
