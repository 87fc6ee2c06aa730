package stage

import org.json.JSONObject

// The session's first stage, with the parameters it was started with
class FirstStage(val params: JSONObject)

class SecondStage
