export const message = "Hello";

export function shout(): string {
  return message.toUpperCase();
}
