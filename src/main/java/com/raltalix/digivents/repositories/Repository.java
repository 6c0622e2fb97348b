/*
 * Keeps a list of T in memory and persists it through SerializationUtil under getName, which is
 * the class's simple name unless a subclass extends it. load replaces the list with stored data,
 * or with an empty list when the stored data is missing or unreadable. save writes only a
 * non-empty list, so an emptied list keeps its old stored copy until clear deletes it. getData
 * creates the list on demand, so callers never get null.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.SerializationUtil;
import com.raltalix.digivents.utils.ClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Repository<T> {
    private Digivents digivents;
    private List<T> data;
    private Class<T> type;

    public Repository(Digivents digivents, Class<T> type) {
        this.digivents = digivents;
        this.type = type;
    }

    public List<T> getData() {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        return this.data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public T getFirstOrDefault() {
        return(!getData().isEmpty() ? getData().get(0) : null);
    }

    public void addItem(T item) {
        getData().add(item);
    }
    public void removeItem(T item) {
        getData().remove(item);
    }

    /**
     * The base class returns null; subclasses that support lookup by id override this.
     */
    public T findItem(Object id) {
        return null;
    }

    /**
     * Returns the entries whose every field from ClassUtils.getFields matches item. Primitive
     * fields are compared with equals on their boxed values, and other fields by reference. A
     * field whose read throws is passed over, leaving the match unchanged. Each field's
     * accessibility is restored after it is read.
     */
    public List<T> find(T item) {
        List<T> result = new ArrayList<>();

        Map<T, List<Field>> match = new HashMap<>();

        List<Field> fields = ClassUtils.getFields(item.getClass());

        boolean 	isAccesible;
        boolean 	compare;

        for (T it : getData()) {
            compare = true;
            for (Field f : fields) {
                isAccesible = f.isAccessible();
                try {
                    f.setAccessible(true);
                    compare = (compare && (f.getType().isPrimitive() ? f.get(item).equals(f.get(it)) : f.get(item) == f.get(it)));
                    if (!compare) {
                        break;
                    }
                }
                catch (Exception e) {
                }
                finally {
                    f.setAccessible(isAccesible);
                }
            }
            if (compare) {
                result.add(it);
            }
        }

        return result;
    }

    public boolean isEmpty() {
        return this.getData().isEmpty();
    }
    public int getSize() {
        return this.getData().size();
    }
    public void clear() {
        SerializationUtil.instance(digivents).delete(digivents, getName());
        getData().clear();
    }

    @SuppressWarnings("unchecked")
    public List<T> load() {
        try {
            List<T> list = (List<T>) SerializationUtil.instance(digivents).load(digivents, getName());
            if (list != null) {
                this.data = list;
            }
            else {
                this.data = new ArrayList<T>();
            }
        }
        catch (Exception e) {
            this.data = new ArrayList<T>();
        }
        return this.data;
    }
    public void save() {
        if (!getData().isEmpty()) {
            SerializationUtil.instance(digivents).save(digivents, getName(), getData());
        }
    }
    /**
     * Storage key; subclasses append a recipient id or a suffix to keep their stores separate.
     */
    protected String getName() {
        return type.getSimpleName();
    }
}
