/*
 * Copies an ItemSequence into a list, sparing allocation for short results: no items gives the
 * shared EmptyLists.INSTANCE, one gives CollectionHelpers.listOf, and more give a new ArrayList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListUtils extends SequenceOps {
    public static List toList(ItemSequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyLists.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CollectionHelpers.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
