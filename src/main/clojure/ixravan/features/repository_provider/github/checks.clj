;; Lists and patches GitHub check runs with a bearer token. Every call goes through request, which
;; adds JSON headers and the retry-after middleware and returns only the parsed body.
(ns ixravan.features.repository-provider.github.checks
  "GitHub check runs API calls. auth holds the :token and, optionally, the :api-url setting; without
  it the API address comes from the repository url (github.com, or /api/v3 of an Enterprise host).
  Throttled calls are retried as the server asks, through the retry-after middleware."
  (:require [clj-http.client :as http]
            [ixravan.features.client.retry-after :refer [wrap-retry-after]]))

(defn- api-url [{:keys [api-url]} repo-url]
  ;; A configured :api-url wins. Otherwise github.com maps to its API host, and any other host gets
  ;; /api/v3 under the same scheme.
  (or api-url
      (let [[_ scheme host] (re-find #"^(https?)://([^/]+)" repo-url)]
        (if (= "github.com" host) "https://api.github.com" (str scheme "://" host "/api/v3")))))

(defn- request [auth method url & [body]]
  ;; The middleware is added only for the duration of this call.
  (http/with-additional-middleware [wrap-retry-after]
    ;; :as :json parses the response body. A body, when given, is sent JSON-encoded.
    (:body (http/request (cond-> {:method method :url url :as :json
                                  :headers {"Authorization" (str "Bearer " (:token auth))
                                            "Accept" "application/vnd.github+json"}}
                           body (assoc :form-params body :content-type :json))))))

(defn list-check-runs-for-ref
  "The check runs on a commit (sha, branch or tag) of the repository."
  [auth repo-url git-ref]
  ;; owner and repo are the last two path segments, and a trailing .git or slash is dropped.
  (let [[_ owner repo] (re-find #"://[^/]+/([^/]+)/([^/]+?)(?:\.git)?/?$" repo-url)]
    ;; per_page=100 with no further paging, so at most 100 runs come back.
    (:check_runs (request auth :get (format "%s/repos/%s/%s/commits/%s/check-runs?per_page=100"
                                            (api-url auth repo-url) owner repo git-ref)))))

(defn update-check-run
  "Patches the check run at its API url with body."
  [auth check-run-url body]
  ;; The run's own API url is used, so the API address is not derived here.
  (request auth :patch check-run-url body))
