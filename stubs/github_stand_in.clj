;; Stand-in for GitHub's check runs REST API, which can't be reached here: a local server keeping
;; check runs in memory. It answers the two calls of github/checks.clj: the check runs of a commit
;; (GET /repos/{owner}/{repo}/commits/{ref}/check-runs) and a PATCH of one check run at its url.
;; Each PATCH answered in :throttle-patches is first answered 429 with Retry-After: 0 once.
(ns github-stand-in
  (:require [cheshire.core :as json]
            [ring.adapter.jetty :as jetty]))

(defn- json-response [status body]
  {:status status :headers {"Content-Type" "application/json"} :body (json/generate-string body)})

(defn- handler [check-runs throttled]
  (fn [{:keys [request-method uri body]}]
    (let [run-id (second (re-find #"^/check-runs/(\d+)$" uri))
          for-ref (second (re-find #"^/repos/[^/]+/[^/]+/commits/([^/]+)/check-runs$" uri))]
      (cond
        (and for-ref (= :get request-method))
        (json-response 200 {:check_runs (filterv #(= for-ref (:head_sha %)) (vals @check-runs))})
        (and run-id (= :patch request-method) (contains? @check-runs run-id))
        (if (contains? @throttled run-id)
          (do (swap! throttled disj run-id) {:status 429 :headers {"Retry-After" "0"} :body ""})
          (json-response 200 (get (swap! check-runs update run-id merge (json/parse-string (slurp body) true)) run-id)))
        :else (json-response 404 {:message "Not Found"})))))

(defn start!
  "Serves the given check runs (maps with :head_sha and the fields GitHub answers) on a free port.
  Returns {:api-url :check-runs (an atom of id -> check run) :stop (a fn)}."
  [runs {:keys [throttle-patches]}]
  (let [check-runs (atom {})
        throttled (atom (set (map str throttle-patches)))
        server (jetty/run-jetty (handler check-runs throttled) {:port 0 :join? false})
        api-url (str "http://localhost:" (.getLocalPort (first (.getConnectors server))))]
    (doseq [[i run] (map-indexed vector runs)]
      (swap! check-runs assoc (str (inc i)) (assoc run :id (inc i) :url (str api-url "/check-runs/" (inc i)))))
    {:api-url api-url :check-runs check-runs :stop #(.stop server)}))
