// Stand-in for org.bukkit.persistence.PersistentDataType (Bukkit API): the STRING and INTEGER types.
package org.bukkit.persistence;

/**
 * How a value is kept in a {@link PersistentDataContainer}.
 *
 * @param <P> the stored type
 * @param <C> the type callers see
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);

    Class<C> getComplexType();

    /**
     * A type that is stored as itself.
     */
    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
