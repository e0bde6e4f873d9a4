;; Decides whether a feature flag is on, for everyone or for a given account or user.
(ns ixravan.features.components.ff
  "Feature flags from the settings' :flags map. A flag is on when its value is true, or, when it
  is a map, for the accounts in its :accounts set and the users in its :users set.")

;; Without a context, a map flag can only match when its sets contain nil.
(defn on?
  ([ff flag] (on? ff flag nil))
  ([ff flag {:keys [account-id user-id]}]
   (let [value (get ff flag)]
     ;; true? accepts only the boolean true, so other truthy values such as strings leave the flag
     ;; off. For example, {:accounts [7]} turns the flag on for account 7 alone.
     (boolean (or (true? value)
                  (and (map? value)
                       (or (contains? (set (:accounts value)) account-id)
                           (contains? (set (:users value)) user-id))))))))
