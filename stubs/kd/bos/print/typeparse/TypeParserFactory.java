// Stand-in for the host platform's parser factory: 1 = combo (enum) fields, 4 = print count fields.
package kd.bos.print.typeparse;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.PrintCountProp;

public class TypeParserFactory {
    public static AbstractTypeParser getTypeParser(int type, Set<String> useFields, MainEntityType entityType) {
        return new AbstractTypeParser(useFields, entityType) {
            @Override
            protected boolean accept(IDataEntityProperty prop) {
                return type == 4 ? prop instanceof PrintCountProp : prop instanceof ComboProp;
            }
        };
    }
}
