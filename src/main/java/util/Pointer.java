package util;

//linked list node
class Pointer {
    /**
     * Fields only: one pair plus head and tail links; no behaviour.
     */
    KeyValuePair data;
    Pointer head, tail;
}
