// Stand-in for the host platform's pair value.
package kd.bos.dataentity;

public class Tuple<T, U> {
    public T item1;
    public U item2;

    public Tuple() {
    }

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public T getItem1() {
        return item1;
    }

    public U getItem2() {
        return item2;
    }

    public void setItem1(T item1) {
        this.item1 = item1;
    }

    public void setItem2(U item2) {
        this.item2 = item2;
    }
}
