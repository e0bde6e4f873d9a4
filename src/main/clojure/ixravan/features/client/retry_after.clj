;; Wraps a synchronous clj-http client so that a response whose status is in the configured set and
;; that carries a readable Retry-After header is dropped, waited on and sent again. The loop ends
;; when the server stops throttling, the retry budget runs out or the requested wait is too long,
;; and the last response is returned as is. Options are merged over default-opts once, when the
;; middleware is built.
(ns ixravan.features.client.retry-after
  "clj-http middleware that retries throttled requests (429/503) when, and only when,
  the server tells us how long to wait via the `Retry-After` header.

  Responses without it are returned untouched, so the normal error handling applies.

  Must be installed via `with-additional-middleware`, so it sits below clj-http's
  exception middleware and sees the raw response."
  (:require [clojure.string :as str]
            [taoensso.timbre :as log])
  (:import (java.io Closeable)
           (java.time Duration ZonedDateTime)
           (java.time.format DateTimeFormatter)))

;; With these defaults, 429 and 503 are retried at most 10 times (up to 11 requests), and waits
;; over ten minutes are refused; sleep-fn can be replaced to avoid real sleeping.
(def default-opts
  {:statuses     #{429 503}
   :max-retries  10
   :max-wait-ms  (* 10 60 1000)
   :sleep-fn     #(do (Thread/sleep (long %)) nil)})

(defn- header [{:keys [headers]} header-name]
  ;; Header keys may be strings or keywords, so each is turned into a name and compared
  ;; case-insensitively; the first match wins.
  (some (fn [[k v]] (when (.equalsIgnoreCase ^String (name k) ^String header-name) v)) headers))

(defn- parse-seconds-ms
  "Parses a (possibly fractional) number of seconds, returns millis or nil."
  [s]
  (try (let [secs (Double/parseDouble (str/trim s))]
         (when-not (neg? secs)
           ;; Rounds up to whole millis, so "1.5" gives 1500 and "0.0004" gives 1; negative or
           ;; non-numeric values give nil.
           (long (Math/ceil (* secs 1000)))))
       (catch Exception _ nil)))

(defn- parse-http-date-ms
  "Parses an HTTP-date (RFC 1123), returns millis from now (at least 0) or nil."
  [s now]
  (try (let [date (ZonedDateTime/parse (str/trim s) DateTimeFormatter/RFC_1123_DATE_TIME)]
         ;; A date already in the past clamps to 0, meaning retry at once.
         (max 0 (.toMillis (Duration/between now date))))
       (catch Exception _ nil)))

(defn retry-delay-ms
  "Returns how many millis the server asked us to wait before retrying, or nil if the
  response doesn't say. `Retry-After` may be seconds or an HTTP-date."
  ([resp] (retry-delay-ms resp (ZonedDateTime/now)))
  ([resp now]
   (when-let [v (header resp "Retry-After")]
     ;; The numeric form is tried first, and the value is read as a date only if that gives nil.
     (or (parse-seconds-ms v)
         (parse-http-date-ms v now)))))

(defn- allowed-wait [max-wait-ms wait]
  (if (<= wait max-wait-ms)
    wait
    ;; warnf returns nil, so an oversized wait yields nil and retrying stops.
    (log/warnf "Server asked to retry after %d ms which exceeds max %d ms, not retrying"
               wait max-wait-ms)))

(defn- retry-wait-ms
  "Wait in ms if the response should be retried, otherwise nil."
  [{:keys [statuses max-wait-ms max-retries]} resp attempt]
  ;; attempt counts the requests made so far, starting at 1.
  (when (and (<= attempt max-retries)
             (contains? statuses (:status resp)))
    (some->> (retry-delay-ms resp)
             (allowed-wait max-wait-ms))))

(defn- close-body [{:keys [body]}]
  (when (instance? Closeable body) (.close ^Closeable body))
  nil)

(defn- wait-before-retry! [{:keys [sleep-fn]} req {:keys [resp wait attempt]}]
  ;; The throttled response is thrown away, so its body is closed before sleeping.
  (close-body resp)
  (log/warnf "HTTP %s from %s, retrying in %d ms (attempt %d). x-ratelimit-resource=%s"
             (:status resp) (or (:url req) (:uri req)) wait attempt
             (header resp "X-RateLimit-Resource"))
  (sleep-fn wait))

(defn- request-with-retries [client opts req]
  (loop [attempt 1]
    (let [resp (client req)]
      (if-let [wait (retry-wait-ms opts resp attempt)]
        (do (wait-before-retry! opts req {:resp resp :wait wait :attempt attempt})
            (recur (inc attempt)))
        resp))))

(defn make-wrap-retry-after
  "Returns a middleware that retries throttled responses. See `default-opts` for options.
  The async arity passes through without retrying."
  [opts]
  (let [opts (merge default-opts opts)]
    (fn [client]
      (fn
        ([req] (request-with-retries client opts req))
        ([req response raise] (client req response raise))))))

;; Ready-made middleware that uses only default-opts.
(def wrap-retry-after (make-wrap-retry-after {}))
