/*
 * Linear conversion by one mutable factor: convert multiplies by base and invert divides by it, so
 * invert undoes convert for any nonzero base.
 */
package beldetia.marvin.paint.internal.converters;

public abstract class AbstractUnitConverter implements UnitConverter {

    protected double base = 1.0;

    @Override
    public void setBase(double base) {
        this.base = base;
    }

    @Override
    public double convert(double CCUnitValue) {
        return CCUnitValue * base;
    }

    @Override
    public double invert(double converterValue) {
        return converterValue / base;
    }

}
