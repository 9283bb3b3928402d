import { message } from "./greeting";

console.log(message);
export const loud = shout();
