;; Keeps one ReentrantLock per key in a process-wide atom, and its entries are never removed.
(ns ixravan.util.locks
  "Named locks within this process."
  (:import (java.io Closeable)
           (java.util.concurrent.locks ReentrantLock)))

(defonce ^:private locks (atom {}))

(defn lock-singleton!
  "Takes the lock named by key, waiting while another thread holds it. Closing the result frees it."
  ^Closeable [key]
  ;; swap! keeps an existing lock, so concurrent callers of one key share it. It is reentrant, so
  ;; the holding thread may take it again but must close once per take.
  (let [^ReentrantLock lock (get (swap! locks update key #(or % (ReentrantLock.))) key)]
    (.lock lock)
    (reify Closeable
      (close [_] (.unlock lock)))))
