;; Tests the middleware built by make-wrap-retry-after with a scripted client fn and a recording
;; sleep-fn, so nothing really waits or reaches the network.
(ns ixravan.features.client.retry-after-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.features.client.retry-after :as retry-after]))

(defn- client-answering
  "A clj-http client fn that answers the given responses in turn and records each call."
  [calls & responses]
  ;; Each call takes the next scripted response, and once they run out the client answers nil.
  (let [left (atom responses)]
    (fn [req]
      (swap! calls conj req)
      (let [resp (first @left)]
        (swap! left rest)
        resp))))

(deftest retries-throttled-responses-only-as-the-server-asks
  (let [sleeps (atom [])
        wrap (retry-after/make-wrap-retry-after {:sleep-fn #(swap! sleeps conj %)})]
    (testing "a 429 with Retry-After in seconds is retried after that wait"
      (let [calls (atom [])
            client (wrap (client-answering calls
                                           {:status 429 :headers {"retry-after" "1.5"}}
                                           {:status 200 :body "ok"}))]
        (is (= {:status 200 :body "ok"} (client {:url "http://localhost/x"})))
        (is (= 2 (count @calls)))
        ;; The header name is matched regardless of case, and 1.5 seconds becomes a 1500 ms sleep
        ;; before the single retry.
        (is (= [1500] @sleeps))))
    (testing "a 503 without Retry-After is answered as is"
      (let [calls (atom [])
            client (wrap (client-answering calls {:status 503}))]
        (is (= 503 (:status (client {:url "http://localhost/x"}))))
        (is (= 1 (count @calls)))))
    (testing "a wait beyond max-wait-ms is not retried"
      (let [calls (atom [])
            client ((retry-after/make-wrap-retry-after {:max-wait-ms 1000 :sleep-fn #(swap! sleeps conj %)})
                    (client-answering calls {:status 429 :headers {"Retry-After" "5"}}))]
        ;; A five-second wait exceeds the 1000 ms cap, so the 429 is returned after one call.
        (is (= 429 (:status (client {:url "http://localhost/x"}))))
        (is (= 1 (count @calls)))))
    (testing "retries stop after max-retries"
      (let [calls (atom [])
            throttled {:status 429 :headers {"Retry-After" "0"}}
            client ((retry-after/make-wrap-retry-after {:max-retries 2 :sleep-fn (constantly nil)})
                    (apply client-answering calls (repeat 5 throttled)))]
        (is (= 429 (:status (client {:url "http://localhost/x"}))))
        ;; max-retries counts retries, not calls: one first call plus two retries makes three, and
        ;; the last 429 is returned.
        (is (= 3 (count @calls)))))))

(deftest retry-delay-reads-an-http-date
  (let [now (java.time.ZonedDateTime/parse "Wed, 23 Dec 2026 10:00:00 GMT"
                                           java.time.format.DateTimeFormatter/RFC_1123_DATE_TIME)]
    ;; An HTTP date is turned into milliseconds from now, here 30000, and an unparseable value
    ;; gives nil.
    (is (= 30000 (retry-after/retry-delay-ms {:headers {"Retry-After" "Wed, 23 Dec 2026 10:00:30 GMT"}} now)))
    (is (nil? (retry-after/retry-delay-ms {:headers {"Retry-After" "soon"}} now)))))
