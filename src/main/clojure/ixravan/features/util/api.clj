;; Builds 404 and 400 responses and throws them as ex-info with the response in the ex-data.
;; with-exceptions-as-bad-request* catches those and answers them as they are.
(ns ixravan.features.util.api
  "Error responses of the API, and the exceptions that carry them to with-exceptions-as-bad-request*."
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.tools.logging :as log]))

(defn not-found [message]
  {:status 404 :body {:error message}})

(defn- throw-response [response]
  ;; The exception message is the body's error, and the whole response goes under :response for the
  ;; handler wrapper.
  (throw (ex-info (get-in response [:body :error]) {:response response})))

(defn throw-bad-request [& messages]
  ;; Joins the message parts with single spaces.
  (throw-response {:status 400 :body {:error (str/join " " messages)}}))

(defn throw-not-found [message]
  (throw-response (not-found message)))

(defn with-exceptions-as-bad-request*
  "Calls f. A thrown response is answered as is; any other exception is a bad request."
  [f]
  (try
    (f)
    (catch Exception e
      ;; Any ex-data :response is answered unchanged, whatever its status. Other exceptions are
      ;; logged and answered 400 with their message, or their class name when there is none.
      (or (:response (ex-data e))
          (do (log/warn e "Request failed")
              {:status 400 :body {:error (or (.getMessage e) (str (class e)))}})))))

(defn file-when-exists
  "Answers the JSON file at path, or not found."
  [path]
  ;; A nil path gives not found. The body is the File itself, for the server to stream.
  (if (some-> path io/file .isFile)
    {:status 200 :headers {"Content-Type" "application/json"} :body (io/file path)}
    (not-found "no data found")))
